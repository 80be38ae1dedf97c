/*
 * Two instruction modes, STANDARD and EXPERT; GameUiState defaults to STANDARD.
 */
package com.example.memorygame.ui.viewmodel

enum class InstructionMode {
    STANDARD,
    EXPERT
}
