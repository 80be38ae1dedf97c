/*
 * Defines the closed set of serializable navigation destinations: three without arguments and one
 * that carries a game's outcome.
 */
package com.example.memorygame.nav

import androidx.navigation3.runtime.NavKey
import com.example.memorygame.ui.viewmodel.Difficulty
import kotlinx.serialization.Serializable

@Serializable
sealed interface GameNavKey : NavKey {

    @Serializable
    data object MainMenu : GameNavKey
    @Serializable
    data object Gameplay : GameNavKey
    /**
     * Results carries the outcome, and failureInfo defaults to null, so callers may leave it out.
     */
    @Serializable
    data class Results(
        val success: Boolean,
        val level: Int,
        val difficulty: Difficulty,
        val failureInfo: FailureInfo? = null
    ) : GameNavKey
    @Serializable
    data object Ranking : GameNavKey
}
