/*
 * Builds the end-of-level screen from plain values: a headline and colour chosen by success, the
 * level, the difficulty label and, after a loss, the formatted failure reason. It shows either a
 * next-level button or retry and review buttons, plus a menu button in both cases. Each button
 * sends its click to the matching callback and takes its content from ResultsScreenSingletons.
 * difficultyLabel is also used by the ranking screen.
 */
package com.example.memorygame.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.memorygame.R
import com.example.memorygame.nav.FailureInfo
import com.example.memorygame.ui.viewmodel.Difficulty

/**
 * The outcome of the level that just ended. The button contents capture nothing, so the buttons
 * take them from ResultsScreenSingletons.
 */
@Composable
fun ResultsScreen(
    success: Boolean,
    currentLevel: Int,
    difficulty: Difficulty = Difficulty.MEDIUM,
    failureInfo: FailureInfo? = null,
    onBackToMenu: () -> Unit,
    onNextLevel: () -> Unit,
    onRetry: () -> Unit,
    onReview: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One modifier and one shape are shared by the large buttons, so each is 80% of the column's
    // width and at least 56 dp tall. The menu TextButton does not use them.
    val buttonModifier = Modifier
        .fillMaxWidth(0.8f)
        .heightIn(min = 56.dp)
    val buttonShape = RoundedCornerShape(16.dp)

    // The column scrolls, so on short windows the buttons can still be reached even though the
    // content is centred vertically.
    Scaffold(modifier = modifier.fillMaxSize()) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both the text and the colour of the headline depend on success: primary when the
            // level was won, error when it was lost.
            Text(
                text = stringResource(if (success) R.string.results_success else R.string.results_failure),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.ExtraBold,
                color = if (success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            Text(
                text = stringResource(R.string.gameplay_level, currentLevel),
                style = MaterialTheme.typography.titleLarge
            )
            // This heading matches the one on the ranking card for the same difficulty.
            Text(
                text = stringResource(difficultyLabel(difficulty)),
                color = Color(difficulty.color),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The reason is the failure's string resource formatted with its arguments.
            if (!success && failureInfo != null) {
                // args is spread into stringResource's vararg, so placeholders fill in list order.
                // For example, failure_expected_tapped takes the expected number first and the
                // tapped number second.
                Text(
                    text = stringResource(failureInfo.resId, *failureInfo.args.toTypedArray()),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            // A win offers only the next level. A loss offers a retry and a review of the answer,
            // and the review button carries the ad notice under its label.
            if (success) {
                Button(
                    onClick = onNextLevel,
                    modifier = buttonModifier,
                    shape = buttonShape,
                    content = ResultsScreenSingletons.nextLevelButtonContent
                )
            } else {
                Button(
                    onClick = onRetry,
                    modifier = buttonModifier,
                    shape = buttonShape,
                    content = ResultsScreenSingletons.tryAgainButtonContent
                )
                OutlinedButton(
                    onClick = onReview,
                    modifier = buttonModifier,
                    shape = buttonShape,
                    content = ResultsScreenSingletons.viewAnswerButtonContent
                )
            }
            // The menu button is outside the success branch, so it appears in both outcomes.
            TextButton(
                onClick = onBackToMenu,
                content = ResultsScreenSingletons.mainMenuButtonContent
            )
        }
    }
}

/**
 * The when has no else branch, so adding a Difficulty entry will not compile until it is given a
 * label here.
 */
@StringRes
internal fun difficultyLabel(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> R.string.difficulty_easy
    Difficulty.MEDIUM -> R.string.difficulty_medium
    Difficulty.HARD -> R.string.difficulty_hard
}
