/*
 * Enumerates the instructions a round can carry. Each one holds the id of an Android string
 * resource for its text. This keeps the wording in resources and out of the enum, so the UI
 * resolves it through textResId.
 */
package com.example.memorygame.ui.viewmodel

import com.example.memorygame.R

enum class InstructionType(val textResId: Int) {
    ASCENDING(R.string.instruction_ascending),
    DESCENDING(R.string.instruction_descending),
    LARGEST(R.string.instruction_largest),
    SMALLEST(R.string.instruction_smallest),
    SECOND_LARGEST(R.string.instruction_second_largest),
    SECOND_SMALLEST(R.string.instruction_second_smallest),
    THIRD_LARGEST(R.string.instruction_third_largest),
    THIRD_SMALLEST(R.string.instruction_third_smallest),
    FOURTH_LARGEST(R.string.instruction_fourth_largest),
    FOURTH_SMALLEST(R.string.instruction_fourth_smallest),
}
