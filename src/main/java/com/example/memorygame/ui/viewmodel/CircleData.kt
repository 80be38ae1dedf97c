/*
 * Immutable record of one numbered circle: its position, color and whether it was tapped.
 */
package com.example.memorygame.ui.viewmodel

data class CircleData(
    val id: Int,
    val number: Int,
    val x: Float,
    val y: Float,
    val color: Long,
    val isTapped: Boolean = false,
)
