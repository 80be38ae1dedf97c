/*
 * Covers score storage and its screens from MainActivity. Each test first clears the app's
 * DataStore, then plays levels or writes scores directly through a ScoreRepository built on the
 * activity. It then reads them back with blocking Flow.first() calls or through the ranking
 * screen. The last test checks only the Intent that the privacy policy entry starts.
 */
package com.example.memorygame

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.datastore.preferences.core.edit
import com.example.memorygame.data.ScoreRepository
import com.example.memorygame.data.dataStore
import com.example.memorygame.ui.viewmodel.Difficulty
import com.example.memorygame.ui.viewmodel.InstructionMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** High scores, the ranking and the privacy policy, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ScoresTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy, because rule.activity exists only once the rule has launched the activity, which
     * happens after the test instance is built.
     */
    private val repository by lazy { ScoreRepository(rule.activity) }

    private fun highScore(difficulty: Difficulty, mode: InstructionMode) =
        runBlocking { repository.getHighScore(difficulty, mode).first() }

    // The app's DataStore lives as long as the test process; each test starts from no scores.
    @Before
    fun clearScores() {
        // Clearing every key makes each pair read 0 again, which the zero checks below rely on.
        runBlocking { rule.activity.dataStore.edit { it.clear() } }
    }

    @Test
    fun aWonLevelIsStoredForItsDifficultyAndModeAndNeverLowered() {
        // The "ハード" label stores scores under InstructionMode.EXPERT, as the next checks show.
        rule.start(R.string.difficulty_easy, mode = "ハード")
        rule.win()
        rule.onNodeWithText(rule.text(R.string.results_next_level)).performClick()
        rule.waitForIdle()
        rule.win()
        // waitUntil polls, because the score may not be written yet when the taps return.
        rule.waitUntil { highScore(Difficulty.EASY, InstructionMode.EXPERT) == 2 }
        // Writing a lower level 1 after 2 must keep 2.
        runBlocking { repository.updateHighScore(Difficulty.EASY, InstructionMode.EXPERT, 1) }
        assertEquals(2, highScore(Difficulty.EASY, InstructionMode.EXPERT))
        // A score belongs to one difficulty and mode pair, so neither the other mode nor the other
        // difficulty picks it up.
        assertEquals(0, highScore(Difficulty.EASY, InstructionMode.STANDARD))
        assertEquals(0, highScore(Difficulty.MEDIUM, InstructionMode.EXPERT))
    }

    @Test
    fun rankingShowsTheBestLevelOfEachDifficultyAndModeAndGoesBack() {
        runBlocking {
            repository.updateHighScore(Difficulty.EASY, InstructionMode.STANDARD, 3)
            repository.updateHighScore(Difficulty.HARD, InstructionMode.EXPERT, 7)
        }
        rule.onNodeWithText(rule.text(R.string.view_ranking)).performClick()
        rule.waitForIdle()
        // Collects, in screen order, the nodes whose text contains the literal "レベル" and joins
        // each node's text parts.
        val levels = rule.onAllNodesWithText("レベル", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Difficulty is the outer order and mode the inner one, so EASY/STANDARD comes first and
        // HARD/EXPERT last.
        assertEquals(listOf(3, 0, 0, 0, 0, 7).map { rule.text(R.string.gameplay_level, it) }, levels)
        rule.onNodeWithContentDescription(rule.text(R.string.ranking_back)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("脳トレ").assertExists()
    }

    @Test
    fun privacyPolicyLinkAsksABrowserToOpenThePolicy() {
        rule.onNodeWithText("プライバシーポリシー").performClick()
        // Robolectric records the started Intent instead of opening a browser.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the action and the scheme are checked, not the full address.
        assertEquals("https", intent.data?.scheme)
    }
}
