/*
 * Checks that a fresh launch of MainActivity shows every main menu text, each matched as an exact
 * literal.
 */
package com.example.memorygame

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMainMenu() {
        // These literals are the menu's displayed texts. Other tests click the mode and difficulty
        // labels by the same strings.
        for (text in listOf("脳トレ", "瞬間記憶ゲーム", "ノーマル", "ハード", "かんたん", "ふつう", "むずかしい", "ランキング", "プライバシーポリシー")) {
            rule.onNodeWithText(text).assertExists()
        }
    }
}
