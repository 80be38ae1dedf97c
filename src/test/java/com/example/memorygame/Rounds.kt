/*
 * Shared test helpers. They read the answer for a round from GameUiState, reach the activity's own
 * GameViewModel, and click through the menu, the countdown and circle taps on a Compose rule.
 * Together they turn a level into a short sequence of start, countdown and then taps, win or lose.
 */
package com.example.memorygame

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.memorygame.ui.viewmodel.GameUiState
import com.example.memorygame.ui.viewmodel.GameViewModel
import com.example.memorygame.ui.viewmodel.InstructionType
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * This alias names the rule type that createAndroidComposeRule<MainActivity>() returns, so the
 * extensions apply to it.
 */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The numbers to tap, in order, that win the round this state shows. */
fun GameUiState.rightTaps(): List<Int> {
    val numbers = circles.map { it.number }
    // Ordered instructions need the whole board in order. Any other instruction needs only
    // targetNumber, which must not be null in those rounds.
    return when (instruction) {
        InstructionType.ASCENDING -> numbers.sorted()
        InstructionType.DESCENDING -> numbers.sortedDescending()
        else -> listOf(targetNumber!!)
    }
}

/** A number on the board that is not the round's first right tap. */
fun GameUiState.wrongTap(): Int = circles.map { it.number }.first { it != rightTaps().first() }

/** The state of the ViewModel that MainActivity shares between its screens. */
val AppRule.state: GameUiState get() = ViewModelProvider(activity)[GameViewModel::class.java].uiState.value

/**
 * Formats with the activity's resources, so the result matches what the screens show.
 */
fun AppRule.text(id: Int, vararg args: Any): String = activity.getString(id, *args)

/** Chooses the mode and taps the difficulty on the main menu. */
fun AppRule.start(difficulty: Int, mode: String = "ノーマル") {
    onNodeWithText(mode).performClick()
    onNodeWithText(text(difficulty)).performClick()
    // waitForIdle lets navigation to the game screen settle.
    waitForIdle()
}

/** The game's timer runs on the main looper, not on the Compose clock, and waits 16 ms a tick. */
fun AppRule.countdown() {
    // For example, 5000 ms gives 5000/16 = 312 ticks, plus 2, which is 314 ticks or 5024 ms. The
    // extra ticks cover the remainder lost in the division and the final tick.
    repeat((state.totalTimeMillis / 16 + 2).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    waitForIdle()
}

fun AppRule.tap(number: Int) {
    // Clicks the node whose text equals the number, which assumes no other node shows the same
    // text.
    onNodeWithText("$number").performClick()
    waitForIdle()
}

fun AppRule.win() {
    countdown()
    // Each tap waits for idle, so every tap is applied before the next one.
    state.rightTaps().forEach(::tap)
}
