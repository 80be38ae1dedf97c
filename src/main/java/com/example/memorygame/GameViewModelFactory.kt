/*
 * Builds GameViewModel instances for a ViewModelProvider, handing each one the ScoreRepository
 * given to this factory.
 */
package com.example.memorygame

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.memorygame.data.ScoreRepository
import com.example.memorygame.ui.viewmodel.GameViewModel
import kotlin.reflect.KClass

class GameViewModelFactory(
    private val repository: ScoreRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not consulted: every call builds a new GameViewModel sharing the one
        // repository.
        return GameViewModel(repository) as T
    }
}
