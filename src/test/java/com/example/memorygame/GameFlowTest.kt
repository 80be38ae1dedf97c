/*
 * Drives MainActivity end to end under Robolectric. Each test chooses a mode and difficulty
 * through the Rounds helpers, plays by clicking number texts, and checks screens, toasts and the
 * shared GameViewModel state. Time only moves through rule.countdown, so any tap that must count
 * has to come after it. Answers are read from rule.state, not the screen, and expected texts are
 * rebuilt from the same string resources and arguments.
 */
package com.example.memorygame

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.memorygame.ui.viewmodel.GameState
import com.example.memorygame.ui.viewmodel.InstructionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Playing, results, review, pause and back, run from MainActivity. The window is tall enough that
 * no circle covers another's centre.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class GameFlowTest {
    /**
     * A new activity, and with it a new view model, is created for each test.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.text(id, *args)

    /**
     * Numbers are read from the view model state, not the screen.
     */
    private fun numbers() = rule.state.circles.map { it.number }

    /** Taps a wrong circle first and returns the failure reason that the results should show. */
    private fun lose(): String {
        // Taps made before the countdown ends would be ignored, so the round has to reach input
        // first.
        rule.countdown()
        // Both numbers are taken before tapping, because the tap changes the state they come from.
        val right = rule.state.rightTaps().first()
        val wrong = rule.state.wrongTap()
        // Ordered instructions report expected and tapped. Single-target ones report the right
        // number plus every number on the board, highest first, joined by ", ".
        val reason = when (rule.state.instruction) {
            InstructionType.ASCENDING, InstructionType.DESCENDING -> text(R.string.failure_expected_tapped, "$right", "$wrong")
            else -> text(R.string.failure_correct_was, "$right", numbers().sortedDescending().joinToString(", "))
        }
        rule.tap(wrong)
        return reason
    }

    @Test
    fun startGameShowsLevelOneWithCirclesFromTheDifficultysRange() {
        // Starts in the default "ノーマル" mode.
        rule.start(R.string.difficulty_medium)
        rule.onNodeWithText(text(R.string.gameplay_level, 1)).assertExists()
        rule.onNodeWithText(text(R.string.difficulty_medium)).assertExists()
        rule.onNodeWithText(text(rule.state.instruction.textResId)).assertExists()
        // The countdown is found by its progress-range semantics, not by any text.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        assertTrue(numbers().size >= 5)
        // Equal sizes of the list and the set mean no number appears twice.
        assertEquals(numbers().size, numbers().toSet().size)
        numbers().forEach {
            // On MEDIUM every number is expected to fall in 10..99.
            assertTrue(it in 10..99)
            rule.onNodeWithText("$it").assertExists()
        }
    }

    @Test
    fun rightTapsWinAndNextLevelStartsLevelTwo() {
        rule.start(R.string.difficulty_easy)
        rule.win()
        rule.onNodeWithText(text(R.string.results_success)).assertExists()
        rule.onNodeWithText(text(R.string.gameplay_level, 1)).assertExists()
        val before = rule.state.circles
        rule.onNodeWithText(text(R.string.results_next_level)).performClick()
        // waitForIdle lets the view model and navigation settle before the next screen is checked.
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.gameplay_level, 2)).assertExists()
        assertEquals(GameState.SHOWING_NUMBERS, rule.state.gameState)
        // A new level builds a new board, so the circle list is expected to change.
        assertTrue(rule.state.circles != before)
    }

    @Test
    fun wrongTapLosesWithItsReasonAndTryAgainReplaysTheLevel() {
        rule.start(R.string.difficulty_hard)
        val reason = lose()
        rule.onNodeWithText(text(R.string.results_failure)).assertExists()
        rule.onNodeWithText(reason).assertExists()
        rule.onNodeWithText(text(R.string.results_view_answer)).assertExists()
        rule.onNodeWithText(text(R.string.results_ad_notice)).assertExists()
        rule.onNodeWithText(text(R.string.results_main_menu)).assertExists()
        rule.onNodeWithText(text(R.string.results_try_again)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.gameplay_level, 1)).assertExists()
        assertEquals(GameState.SHOWING_NUMBERS, rule.state.gameState)
        // A retry clears every tap mark from the board.
        assertTrue(rule.state.circles.none { it.isTapped })
    }

    @Test
    fun expertModeHidesTheInstructionUntilInputIsExpected() {
        // The "ハード" mode label hides the instruction until the countdown ends.
        rule.start(R.string.difficulty_easy, mode = "ハード")
        rule.onNodeWithText(text(R.string.instruction_hidden)).assertExists()
        // The instruction is already chosen in the state but must not be shown yet.
        rule.onNodeWithText(text(rule.state.instruction.textResId)).assertDoesNotExist()
        rule.countdown()
        rule.onNodeWithText(text(R.string.instruction_hidden)).assertDoesNotExist()
        rule.onNodeWithText(text(rule.state.instruction.textResId)).assertExists()
    }

    @Test
    fun reviewShowsEveryNumberWithTheAdNoticeAndCloseReturnsToTheMenu() {
        rule.start(R.string.difficulty_easy)
        lose()
        // One failure is below the ad threshold, so no toast has appeared yet and any later toast
        // must come from the review.
        assertNull(ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText(text(R.string.results_view_answer)).performClick()
        rule.waitForIdle()
        // The ad toast is recognised by its literal prefix, not by a string resource.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("【広告表示】"))
        assertEquals(GameState.REVIEWING, rule.state.gameState)
        numbers().forEach { rule.onNodeWithText("$it").assertExists() }
        // Review shows every number, and its exit goes back to the menu, not to the results.
        rule.onNodeWithContentDescription(text(R.string.gameplay_exit)).performClick()
        rule.waitForIdle()
        // The text "脳トレ" is used as the sign that the main menu is showing.
        rule.onNodeWithText("脳トレ").assertExists()
        assertTrue(rule.state.circles.isEmpty())
    }

    @Test
    fun everyThirdFailureShowsTheAdNotice() {
        rule.start(R.string.difficulty_easy)
        // Two lost rounds, each followed by a retry, stay under the ad threshold.
        repeat(2) {
            lose()
            rule.onNodeWithText(text(R.string.results_try_again)).performClick()
            rule.waitForIdle()
        }
        assertNull(ShadowToast.getTextOfLatestToast())
        lose()
        // The third failure in a row brings up the ad toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("【広告表示】"))
    }

    @Test
    fun pauseResumesOrExitsToTheMenu() {
        rule.start(R.string.difficulty_easy)
        rule.onNodeWithContentDescription(text(R.string.gameplay_pause)).performClick()
        rule.onNodeWithText(text(R.string.pause_title)).assertExists()
        // The countdown runs while paused, and the state is expected to stay SHOWING_NUMBERS,
        // which shows the timer is held.
        rule.countdown()
        assertEquals(GameState.SHOWING_NUMBERS, rule.state.gameState)
        rule.onNodeWithText(text(R.string.pause_resume)).performClick()
        rule.onNodeWithText(text(R.string.pause_title)).assertDoesNotExist()
        // After resuming, the same countdown brings the game to input.
        rule.countdown()
        assertEquals(GameState.WAITING_FOR_INPUT, rule.state.gameState)
        rule.onNodeWithContentDescription(text(R.string.gameplay_pause)).performClick()
        rule.onNodeWithText(text(R.string.pause_exit)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("脳トレ").assertExists()
        // Leaving from pause resets the game to READY with an empty board.
        assertEquals(GameState.READY, rule.state.gameState)
        assertTrue(rule.state.circles.isEmpty())
    }

    @Test
    fun backPopsTheTopScreen() {
        rule.start(R.string.difficulty_easy)
        // Back is pressed on the UI thread through the dispatcher, as the system back key would
        // be.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("脳トレ").assertExists()
        rule.onNodeWithText(text(R.string.gameplay_level, 1)).assertDoesNotExist()
    }

    /**
     * This method-level Config replaces the class's window qualifiers for this test only.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun wideWindowShowsTheMenuBesideTheGame() {
        rule.start(R.string.difficulty_easy)
        // In a wide landscape window the menu and the game are on screen together.
        rule.onNodeWithText("脳トレ").assertExists()
        rule.onNodeWithText(text(R.string.gameplay_level, 1)).assertExists()
    }
}
