/*
 * Shows the best stored level for every difficulty and mode pair, as one card per difficulty with
 * one row per mode. Each row collects its own Flow from ScoreRepository.getHighScore, so a stored
 * score shows up once that flow emits, without reopening the screen. Back navigation is left
 * entirely to the onBack callback from the top bar.
 */
package com.example.memorygame.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.memorygame.R
import com.example.memorygame.data.ScoreRepository
import com.example.memorygame.ui.viewmodel.Difficulty
import com.example.memorygame.ui.viewmodel.InstructionMode

/**
 * The best level stored for every difficulty, in each mode. A level never reached reads as 0.
 */
@Composable
fun RankingScreen(
    scoreRepository: ScoreRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Scaffold supplies the top bar, and innerPadding keeps the scrolling column below that
    // bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ranking_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Tests find this button by the ranking_back description, so changing that
                        // string also changes how the button is located.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.ranking_back))
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Card order follows the declaration order of Difficulty.entries. ScoresTest reads the
            // level texts in screen order and expects the EASY rows first and the HARD rows last.
            Difficulty.entries.forEach { difficulty ->
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The heading uses the same label and colour mapping as the results
                        // screen, through difficultyLabel and difficulty.color.
                        Text(
                            text = stringResource(difficultyLabel(difficulty)),
                            color = Color(difficulty.color),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Inside each card the rows follow InstructionMode.entries, with STANDARD
                        // above EXPERT. Three difficulties give six level rows in all, for example
                        // 3,0,0,0,0,7 when only EASY/STANDARD and HARD/EXPERT have scores.
                        InstructionMode.entries.forEach { mode ->
                            val highScore by remember(difficulty, mode) {
                                // remember is keyed on the pair, so each row builds its Flow once
                                // and keeps it across recompositions instead of restarting
                                // collection every frame. collectAsState starts at 0, so the row
                                // reads level 0 until the flow emits.
                                scoreRepository.getHighScore(difficulty, mode)
                            }.collectAsState(initial = 0)
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Any mode other than STANDARD takes the expert label.
                                Text(stringResource(if (mode == InstructionMode.STANDARD) R.string.mode_standard else R.string.mode_expert))
                                // The level text is gameplay_level formatted with the score. Tests
                                // search for rows by part of this string.
                                Text(stringResource(R.string.gameplay_level, highScore), fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
