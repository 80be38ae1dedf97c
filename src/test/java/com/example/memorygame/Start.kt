/*
 * Launches MainActivity under Robolectric and prints the semantics tree of its first screen,
 * without any assertion.
 */
package com.example.memorygame

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts MainActivity under Robolectric and prints what its first screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // maxDepth Int.MAX_VALUE prints every node, however deeply it is nested.
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
