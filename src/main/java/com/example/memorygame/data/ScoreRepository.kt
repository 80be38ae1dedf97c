/*
 * Keeps one best level per difficulty and instruction mode pair in the app's Preferences
 * DataStore. getHighScore returns a Flow that re-emits whenever the store changes, and
 * updateHighScore raises a value only on a higher level.
 */
package com.example.memorygame.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.memorygame.ui.viewmodel.Difficulty
import com.example.memorygame.ui.viewmodel.InstructionMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The app's one Preferences DataStore; it holds the high scores.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "scores")

class ScoreRepository(private val context: Context) {
    fun getHighScore(difficulty: Difficulty, mode: InstructionMode): Flow<Int> {
        // The key text is built from both enum names and must match the one in updateHighScore.
        val key = intPreferencesKey("high_score_${difficulty.name}_${mode.name}")
        return context.dataStore.data.map { prefs ->
            prefs[key] ?: 0
        }
    }

    suspend fun updateHighScore(difficulty: Difficulty, mode: InstructionMode, level: Int) {
        val key = intPreferencesKey("high_score_${difficulty.name}_${mode.name}")
        context.dataStore.edit { prefs ->
            val current = prefs[key] ?: 0
            // The check runs inside edit, so the read and the write form one transaction; an
            // absent key counts as 0.
            if (level > current) {
                prefs[key] = level
            }
        }
    }
}
