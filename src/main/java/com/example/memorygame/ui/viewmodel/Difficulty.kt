/*
 * Pairs each difficulty with an inclusive number range of one, two or three digits, and an ARGB
 * color.
 */
package com.example.memorygame.ui.viewmodel

import kotlinx.serialization.Serializable

@Serializable
enum class Difficulty(val range: IntRange, val color: Long) {
    EASY(1..9, 0xFF4CAF50),
    MEDIUM(10..99, 0xFFFF9800),
    HARD(100..999, 0xFFF44336)
}
