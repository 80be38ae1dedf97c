/*
 * Holds reusable composable lambdas for the results screen: four button bodies and two previews.
 * The button bodies take a RowScope receiver, matching the content slot of Material3 buttons. The
 * bodies with an icon put an 8 dp spacer between the icon and its label. The previews call
 * ResultsScreen with empty callbacks, once as a win with 5 and once as a loss with 3.
 */
package com.example.memorygame.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.memorygame.R

/**
 * Keeping the lambdas as vals in an object means each is built once and the same instance is
 * reused, rather than a new lambda being made at each call site.
 */
internal object ResultsScreenSingletons {
  // "Next level" button content
  internal val nextLevelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.PlayArrow, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.results_next_level), style = MaterialTheme.typography.titleMedium)
  }

  // "Try again" button content
  internal val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Refresh, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.results_try_again), style = MaterialTheme.typography.titleMedium)
  }

  // "View answer" button content with the ad notice below it
  internal val viewAnswerButtonContent: @Composable RowScope.() -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      // The title and the notice are stacked in a Column, since the RowScope receiver alone would
      // lay them side by side; this body has no icon or spacer.
      Text(stringResource(R.string.results_view_answer), style = MaterialTheme.typography.titleMedium)
      // The notice uses onSurfaceVariant at 70% alpha and the small label style, so it reads as
      // secondary to the title above it.
      Text(
        stringResource(R.string.results_ad_notice),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        style = MaterialTheme.typography.labelSmall
      )
    }
  }

  // "Main menu" button content
  internal val mainMenuButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Home, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text(stringResource(R.string.results_main_menu))
  }

  // Preview of a won round
  internal val successPreview: @Composable () -> Unit = {
    ResultsScreen(true, 5, onNextLevel = {}, onRetry = {}, onBackToMenu = {}, onReview = {})
  }

  // Preview of a lost round
  internal val failurePreview: @Composable () -> Unit = {
    ResultsScreen(false, 3, onNextLevel = {}, onRetry = {}, onBackToMenu = {}, onReview = {})
  }
}
