/*
 * Tests GameViewModel without any UI. setMain swaps Dispatchers.Main for a StandardTestDispatcher
 * on one shared scheduler, so the view model's timed work only moves when a test advances that
 * scheduler. Helpers re-roll levels until a wanted instruction appears, run out its countdown, and
 * tap circles by number. The tests then check board size, timing, win and loss outcomes, failure
 * info, ad events and reset.
 */
package com.example.memorygame

import com.example.memorygame.nav.FailureInfo
import com.example.memorygame.ui.viewmodel.Difficulty
import com.example.memorygame.ui.viewmodel.GameState
import com.example.memorygame.ui.viewmodel.GameUiState
import com.example.memorygame.ui.viewmodel.GameViewModel
import com.example.memorygame.ui.viewmodel.InstructionMode
import com.example.memorygame.ui.viewmodel.InstructionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules GameViewModel plays by, on a test clock in place of the main thread. */
class GameViewModelTest {
    /**
     * Both the Main dispatcher and the ad collector use this one scheduler, so they share a single
     * virtual clock.
     */
    private val scheduler = TestCoroutineScheduler()
    /**
     * Instructions that need every circle tapped in order. Any other instruction ends on a single
     * target number.
     */
    private val ordered = listOf(InstructionType.ASCENDING, InstructionType.DESCENDING)

    @Before
    fun setMain() = Dispatchers.setMain(StandardTestDispatcher(scheduler))

    @After
    fun resetMain() = Dispatchers.resetMain()

    private val GameViewModel.state get() = uiState.value

    private fun GameViewModel.countdown() {
        // advanceTimeBy does not run tasks due exactly at the new time, so runCurrent follows it.
        // The 100 ms margin carries time past the end of the countdown.
        scheduler.advanceTimeBy(state.totalTimeMillis + 100)
        scheduler.runCurrent()
    }

    /** Starts rounds until one with a wanted instruction comes up, then lets its countdown run out. */
    private fun GameViewModel.round(wanted: (InstructionType) -> Boolean): GameUiState {
        // Instructions are chosen per level, so startLevel is repeated until one matches the
        // predicate.
        do startLevel() while (!wanted(state.instruction))
        countdown()
        return state
    }

    /**
     * Circles are tapped by id, found from their number, which assumes each number appears only
     * once.
     */
    private fun GameViewModel.tap(number: Int) = onCircleTapped(state.circles.first { it.number == number }.id)

    @Test
    fun circleCountAndCountdownGrowAndShrinkWithTheLevelUpToTheirCaps() {
        val viewModel = GameViewModel()
        // A fresh view model already holds level 1: 5 circles and a 5000 ms countdown.
        assertEquals(5, viewModel.state.circles.size)
        assertEquals(5000L, viewModel.state.totalTimeMillis)
        viewModel.startLevel(5)
        // Level 5 raises the count to 7 and cuts the time to 3800 ms.
        assertEquals(7, viewModel.state.circles.size)
        assertEquals(3800L, viewModel.state.totalTimeMillis)
        viewModel.startLevel(13)
        // At level 13 the time is expected at 1500 ms, which the test name treats as the lower
        // cap.
        assertEquals(1500L, viewModel.state.totalTimeMillis)
        viewModel.startNewGame(Difficulty.EASY)
        viewModel.startLevel(21)
        // At EASY level 21 the board uses exactly the values 1 through 9.
        assertEquals((1..9).toSet(), viewModel.state.circles.map { it.number }.toSet())
    }

    @Test
    fun orderedInstructionsWinInTheirOrderAndFailOnAnyOtherTap() {
        for (instruction in ordered) {
            val viewModel = GameViewModel()
            // Tapping rightTaps in order for the chosen instruction must finish with a win.
            viewModel.round { it == instruction }.rightTaps().forEach { viewModel.tap(it) }
            assertEquals(GameState.FINISHED, viewModel.state.gameState)
            assertTrue(viewModel.state.showSuccess)

            val round = viewModel.round { it == instruction }
            viewModel.tap(round.wrongTap())
            assertFalse(viewModel.state.showSuccess)
            // The failure names the first right tap as expected and the wrong number as tapped.
            val expected = FailureInfo(R.string.failure_expected_tapped, listOf("${round.rightTaps().first()}", "${round.wrongTap()}"))
            assertEquals(expected, viewModel.state.failureInfo)
        }
    }

    @Test
    fun singleTargetInstructionsEndOnOneTapAndNameTheTargetWhenMissed() {
        val viewModel = GameViewModel()
        // A single correct tap on targetNumber is enough to win.
        viewModel.tap(viewModel.round { it !in ordered }.targetNumber!!)
        assertEquals(GameState.FINISHED, viewModel.state.gameState)
        assertTrue(viewModel.state.showSuccess)

        val round = viewModel.round { it !in ordered }
        viewModel.tap(round.wrongTap())
        assertEquals(GameState.FINISHED, viewModel.state.gameState)
        // A miss reports the target along with the whole board, sorted highest first.
        val all = round.circles.map { it.number }.sortedDescending().joinToString(", ")
        assertEquals(FailureInfo(R.string.failure_correct_was, listOf("${round.targetNumber}", all)), viewModel.state.failureInfo)
    }

    @Test
    fun tapsBeforeInputAndRepeatTapsAreIgnored() {
        val viewModel = GameViewModel()
        // ASCENDING is needed so that one correct tap does not end the round.
        while (viewModel.state.instruction != InstructionType.ASCENDING) viewModel.startLevel()
        val first = viewModel.state.rightTaps().first()
        viewModel.tap(first)
        // This tap comes before the countdown ends, so it must leave every circle untapped.
        assertTrue(viewModel.state.circles.none { it.isTapped })
        viewModel.countdown()
        viewModel.tap(first)
        viewModel.tap(first)
        assertEquals(GameState.WAITING_FOR_INPUT, viewModel.state.gameState)
        // Tapping the same circle twice marks it once, and the round keeps waiting for input.
        assertEquals(1, viewModel.state.circles.count { it.isTapped })
    }

    @Test
    fun everyThirdFailureAndEveryReviewRequestAnAd() {
        val viewModel = GameViewModel()
        var ads = 0
        // The unconfined dispatcher runs the collector eagerly, so ads is already updated when
        // each tap returns.
        val collector = CoroutineScope(UnconfinedTestDispatcher(scheduler))
        collector.launch { viewModel.adEvents.collect { ads++ } }
        val counts = (1..3).map {
            viewModel.tap(viewModel.round { true }.wrongTap())
            ads
        }
        // Failures one and two bring no ad and failure three brings one.
        assertEquals(listOf(0, 0, 1), counts)
        // A review always requests an ad, which makes two in total.
        viewModel.startReviewWithAd()
        assertEquals(2, ads)
        assertEquals(GameState.REVIEWING, viewModel.state.gameState)
        collector.cancel()
    }

    @Test
    fun clearGameStateReturnsToTheStartingStateAndStopsTheTimer() {
        val viewModel = GameViewModel()
        viewModel.startNewGame(Difficulty.HARD, InstructionMode.EXPERT)
        viewModel.nextLevel()
        viewModel.clearGameState()
        // advanceUntilIdle runs out any pending timer work, so the equality also shows that
        // nothing changes the state after the reset.
        scheduler.advanceUntilIdle()
        assertEquals(GameUiState(), viewModel.state)
    }
}
