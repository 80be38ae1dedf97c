/*
 * Draws one round of the memory game: a top bar, an instruction line, a countdown bar while
 * numbers show, and a board of tappable circles placed by fractional coordinates. GameplayScreen
 * reads GameViewModel.uiState and sends taps to onCircleTapped. Each CircleItem takes its look
 * from the shared gameState: numbers visible in SHOWING_NUMBERS, hidden and tappable in
 * WAITING_FOR_INPUT, dimmed but readable in REVIEWING. A DisposableEffect copies the pause
 * dialog's flag into viewModel.isPaused, and reaching FINISHED hands the result to onGameFinished.
 */
package com.example.memorygame.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.graphicsLayer

import com.example.memorygame.R
import com.example.memorygame.nav.FailureInfo
import com.example.memorygame.ui.theme.MemorygameTheme
import com.example.memorygame.ui.viewmodel.CircleData
import com.example.memorygame.ui.viewmodel.GameState
import com.example.memorygame.ui.viewmodel.GameViewModel
import com.example.memorygame.ui.viewmodel.InstructionMode

/**
 * Renders whatever uiState holds and keeps no game logic of its own. Its only local state is
 * whether the pause dialog is open, and its only writes to the view model are isPaused and circle
 * taps.
 */
@Composable
fun GameplayScreen(
    viewModel: GameViewModel,
    onGameFinished: (Boolean, FailureInfo?) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each new uiState emitted by the view model triggers a recomposition of this screen.
    val uiState by viewModel.uiState.collectAsState()
    // Held with remember, not rememberSaveable, so the open dialog is not restored when the
    // activity is recreated.
    var showPauseDialog by remember { mutableStateOf(false) }
    // The countdown holds while the dialog shows, and runs again once the dialog or this screen
    // goes.
    DisposableEffect(showPauseDialog) {
        viewModel.isPaused = showPauseDialog
        // When showPauseDialog changes, this dispose runs before the new effect body, so isPaused
        // drops to false for a moment and then takes the new value.
        onDispose { viewModel.isPaused = false }
    }

    // Keyed on gameState, so the callback fires once on entering FINISHED and not again while
    // other fields change in that state.
    LaunchedEffect(uiState.gameState) {
        if (uiState.gameState == GameState.FINISHED) {
            // Passes the success flag and failure details as they stand when the effect starts.
            onGameFinished(uiState.showSuccess, uiState.failureInfo)
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (uiState.gameState == GameState.REVIEWING) {
                // While reviewing, the bar offers only an exit button and no pause button, so the
                // dialog cannot be opened in this state.
                TopAppBar(
                    title = {},
                    actions = {
                        androidx.compose.material3.TextButton(onClick = onExit) {
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Close,
                                contentDescription = stringResource(R.string.gameplay_exit)
                            )
                        }
                    }
                )
            } else {
                // Shows the level and difficulty on a transparent bar so the board's background
                // shows through.
                TopAppBar(
                    title = {
                        androidx.compose.foundation.layout.Column {
                            Text(
                                stringResource(R.string.gameplay_level, uiState.level),
                                style = MaterialTheme.typography.titleLarge
                            )
                            // difficulty.color is passed straight to Color as a packed colour
                            // value.
                            Text(
                                text = stringResource(difficultyLabel(uiState.difficulty)),
                                style = MaterialTheme.typography.labelMedium,
                                color = Color(uiState.difficulty.color),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { showPauseDialog = true }) {
                            androidx.compose.material3.Icon(
                                imageVector = androidx.compose.material.icons.Icons.Default.Pause,
                                contentDescription = stringResource(R.string.gameplay_pause)
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent
                    )
                )
            }
        }
    ) { innerPadding ->
        if (showPauseDialog) {
            // Tapping outside the dialog and pressing Resume both clear the flag. Exit leaves the
            // flag set and relies on the screen leaving, whose dispose then clears isPaused.
            PauseDialog(
                onResume = { showPauseDialog = false },
                onExit = onExit
            )
        }
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Instruction Area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // EXPERT hides the instruction in every state except WAITING_FOR_INPUT. The player
                // memorises the numbers before learning what to do with them. STANDARD always
                // shows it.
                val isHidden = when (uiState.instructionMode) {
                    InstructionMode.STANDARD -> false
                    InstructionMode.EXPERT -> uiState.gameState != GameState.WAITING_FOR_INPUT
                }
                val instructionText = if (isHidden) stringResource(R.string.instruction_hidden) else stringResource(uiState.instruction.textResId)
                
                Text(
                    text = instructionText,
                    style = MaterialTheme.typography.headlineMedium,
                    color = if (isHidden) MaterialTheme.colorScheme.secondary.copy(alpha = 0.5f) else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 24.dp)
                )
            }

            if (uiState.gameState == GameState.SHOWING_NUMBERS) {
                // Fraction of time left, such as 1500 of 3000 ms giving 0.5. The zero check avoids
                // the NaN that 0f / 0 would produce.
                val progress = if (uiState.totalTimeMillis > 0) {
                    uiState.timeLeftMillis.toFloat() / uiState.totalTimeMillis
                } else 0f
                
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 8.dp)
                        .clip(CircleShape),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            } else {
                // Matches the bar's height, 4dp plus 8dp of padding above and below, so the board
                // does not shift when the bar disappears.
                Box(modifier = Modifier.size(0.dp, 20.dp))
            }

            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .padding(16.dp)
            ) {
                // Dp values as plain floats after the 16dp padding. CircleItem multiplies the
                // circle's fractional x and y by them.
                val boardWidth = maxWidth.value
                val boardHeight = maxHeight.value

                // Each tap lambda captures its own circle's id.
                uiState.circles.forEach { circle ->
                    CircleItem(
                        circle = circle,
                        gameState = uiState.gameState,
                        boardWidth = boardWidth,
                        boardHeight = boardHeight,
                        onTap = { viewModel.onCircleTapped(circle.id) }
                    )
                }
            }
        }
    }
}

/**
 * Positions one 64dp circle on the board and animates its entrance, tap growth, colour and number
 * fade. Every visual choice follows from gameState and the circle's isTapped flag.
 */
@Composable
fun CircleItem(
    circle: CircleData,
    gameState: GameState,
    boardWidth: Float,
    boardHeight: Float,
    onTap: () -> Unit
) {
    val isVisible = gameState == GameState.SHOWING_NUMBERS
    val isReviewing = gameState == GameState.REVIEWING
    // The number is readable while numbers are shown, after this circle is tapped, and throughout
    // review.
    val showNumber = isVisible || circle.isTapped || isReviewing
    
    // Entrance animation
    val entranceScale = remember(circle.id, circle.x, circle.y) { Animatable(0f) }
    // Every circle starts at scale 0 and pops in. A damping ratio of 0.5 gives it a visible bounce
    // past full size. Ids repeat from level to level but positions are new, so a new level's
    // circles pop in too; a tap keeps the scale.
    LaunchedEffect(entranceScale) {
        entranceScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
    }

    // Fades only the text through graphicsLayer. The circle itself stays visible and the text
    // keeps its layout.
    val alpha by animateFloatAsState(
        targetValue = if (showNumber) 1f else 0f,
        label = "NumberAlpha",
        animationSpec = spring(stiffness = 200f)
    )
    
    // A tapped circle grows to 1.2 times its size, with a bounce from the low damping.
    val tapScale by animateFloatAsState(
        targetValue = if (circle.isTapped) 1.2f else 1.0f,
        label = "CircleScale",
        animationSpec = spring(dampingRatio = 0.5f)
    )

    // Both factors multiply. Halfway through the entrance, 0.5 times the tap factor 1.2 gives 0.6.
    val combinedScale = entranceScale.value * tapScale

    val circleBaseColor = Color(circle.color)
    // Tapped circles and every circle under review show their own colour at 60% opacity. During
    // the show phase the colour is full. Otherwise all circles share secondaryContainer, so colour
    // gives no hint while the numbers are hidden.
    val targetColor = if (circle.isTapped || isReviewing) {
        circleBaseColor.copy(alpha = 0.6f) 
    } else {
        if (isVisible) circleBaseColor else MaterialTheme.colorScheme.secondaryContainer
    }
    
    val circleColor by animateColorAsState(
        targetValue = targetColor,
        label = "CircleBackground"
    )
    
    // White text whenever the circle shows its own colour, and the theme's matching content colour
    // on the shared hidden colour.
    val contentColor by animateColorAsState(
        targetValue = if (isVisible || circle.isTapped || isReviewing) Color.White else MaterialTheme.colorScheme.onSecondaryContainer,
        label = "ContentColor"
    )

    // Subtracting half the 64dp size centres the circle on its point. x = 0.5 on a 300dp board
    // puts the left edge at 150 - 32 = 118dp. Scaling works around the centre, so the circle grows
    // in place.
    Box(
        modifier = Modifier
            .offset(
                x = (circle.x * boardWidth).dp - 32.dp,
                y = (circle.y * boardHeight).dp - 32.dp
            )
            .size(64.dp)
            .scale(combinedScale)
            .clip(CircleShape)
            .background(circleColor)
            .clickable(
                enabled = gameState == GameState.WAITING_FOR_INPUT && !circle.isTapped,
                onClick = onTap
            ),
        contentAlignment = Alignment.Center
    ) {
        // Always composed even when hidden, so the alpha fade alone controls whether the number is
        // seen.
        Text(
            text = circle.number.toString(),
            modifier = Modifier.graphicsLayer(alpha = alpha),
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp
            ),
            color = contentColor
        )
    }
}

/**
 * Both actions are supplied by the caller. Resume only closes the dialog, and Exit leaves the
 * screen.
 */
@Composable
fun PauseDialog(
    onResume: () -> Unit,
    onExit: () -> Unit
) {
    // onDismissRequest reuses onResume, so a back press or an outside tap resumes the game instead
    // of exiting.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onResume,
        title = { 
            Text(
                stringResource(R.string.pause_title),
                fontWeight = FontWeight.Bold,
            )
        },
        text = { 
            Text(
                stringResource(R.string.pause_message),
            )
        },
        confirmButton = {
            androidx.compose.material3.TextButton(onClick = onResume) {
                Text(
                    stringResource(R.string.pause_resume),
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onExit) {
                // Exit uses the error colour to set it apart from Resume.
                Text(
                    stringResource(R.string.pause_exit),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
fun GameplayScreenPreview() {
    // Builds a real GameViewModel with no arguments. The finish and exit callbacks do nothing in
    // the preview.
    val mockViewModel = remember { GameViewModel() }
    MemorygameTheme {
        GameplayScreen(mockViewModel, { _, _ -> }, {})
    }
}
