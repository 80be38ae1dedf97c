/*
 * Immutable snapshot of the game screen, built from the other viewmodel types and FailureInfo. Its
 * defaults give a level-one, MEDIUM, STANDARD, ASCENDING round in READY with no circles, no target
 * and zero timers.
 */
package com.example.memorygame.ui.viewmodel

import com.example.memorygame.nav.FailureInfo

data class GameUiState(
    val level: Int = 1,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    val instructionMode: InstructionMode = InstructionMode.STANDARD,
    val circles: List<CircleData> = emptyList(),
    val instruction: InstructionType = InstructionType.ASCENDING,
    val gameState: GameState = GameState.READY,
    val showSuccess: Boolean = false,
    val timeLeftMillis: Long = 0L,
    val totalTimeMillis: Long = 0L,
    val targetNumber: Int? = null,
    val failureInfo: FailureInfo? = null,
)
