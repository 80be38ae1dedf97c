package com.example.memorygame.nav

import kotlinx.serialization.Serializable

/**
 * Information about a failure.
 * @property resId The resource ID of the failure message.
 * @property args Optional arguments for the failure message.
 */
@Serializable
data class FailureInfo(
    val resId: Int,
    val args: List<String> = emptyList(),
)
