/*
 * Lists the phases a round can be in; FINISHED marks game over.
 */
package com.example.memorygame.ui.viewmodel

enum class GameState {
    READY,
    SHOWING_NUMBERS,
    WAITING_FOR_INPUT,
    FINISHED, // Game Over
    REVIEWING
}
