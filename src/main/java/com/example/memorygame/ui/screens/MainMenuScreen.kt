/*
 * Draws the main menu over a gradient and drifting faint icons, and lets the player pick an
 * instruction mode and then a difficulty. The chosen mode lives as local state in MainMenuScreen
 * and is passed down to ModeSelectionCard, which sends taps back through a callback. A tap in
 * DifficultyButtons calls onStartGame with that difficulty plus whatever mode is selected at that
 * moment, so picking a difficulty is the step that starts a game. The ranking and privacy buttons
 * only forward to the caller's callbacks, and all navigation is left to the caller.
 */
package com.example.memorygame.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.memorygame.R
import com.example.memorygame.ui.theme.MemorygameTheme
import com.example.memorygame.ui.viewmodel.Difficulty
import com.example.memorygame.ui.viewmodel.InstructionMode

@Composable
fun MainMenuScreen(
    onStartGame: (Difficulty, InstructionMode) -> Unit,
    onViewRanking: () -> Unit,
    onViewPrivacyPolicy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept with remember and not rememberSaveable, so the choice is not saved when the activity is
    // recreated. It starts as STANDARD each time this composable enters composition.
    var selectedMode by remember { mutableStateOf(InstructionMode.STANDARD) }
    
    // Background gradient
    val colorScheme = MaterialTheme.colorScheme
    // Fades from the primary container color at 40% alpha at the top to the plain surface color at
    // the bottom. It is rebuilt from the current theme on each recomposition.
    val backgroundBrush = Brush.verticalGradient(
        colors = listOf(
            colorScheme.primaryContainer.copy(alpha = 0.4f),
            colorScheme.surface
        )
    )

    // Box draws its children in order, so FloatingDecorations is drawn first and sits behind the
    // Scaffold and its content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundBrush),
        contentAlignment = Alignment.TopStart
    ) {
        // Background Decorations
        FloatingDecorations()

        // The transparent container lets the Box's gradient and decorations show through. Without
        // it, the Scaffold would paint its default background over them.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = Color.Transparent
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The column applies innerPadding and then the 24dp side padding, and the whole
                // column scrolls. On short screens the lower buttons can still be reached, and
                // this top spacer pushes the title down.
                Spacer(Modifier.height(64.dp))

                // Title Section with Animation
                AnimatedTitle()

                Text(
                    text = stringResource(R.string.main_menu_subtitle),
                    modifier = Modifier
                        .padding(top = 8.dp, bottom = 48.dp)
                        .alpha(0.8f),
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium
                )

                // The card holds no state of its own. A tap writes selectedMode here, and the
                // recomposition that follows passes the new value back down so the card can
                // highlight it.
                ModeSelectionCard(
                    selectedMode = selectedMode,
                    onModeSelected = { selectedMode = it }
                )

                Spacer(Modifier.height(32.dp))

                // In the DifficultyButtons lambda below, selectedMode is read at tap time. A game
                // therefore starts with whichever mode is highlighted when the difficulty is
                // tapped.
                Text(
                    text = stringResource(R.string.difficulty_selection_title),
                    modifier = Modifier.padding(bottom = 16.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                // Difficulty Selection Buttons
                DifficultyButtons(
                    onDifficultySelected = { difficulty ->
                        onStartGame(difficulty, selectedMode)
                    }
                )

                Spacer(Modifier.height(48.dp))

                // Ranking Button
                OutlinedButton(
                    onClick = onViewRanking,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .height(56.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // The icon is decorative, so it has no content description, and the text
                    // beside it serves as the button's label.
                    Icon(Icons.Rounded.EmojiEvents, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.view_ranking))
                }

                Spacer(Modifier.height(16.dp))
                
                // Privacy Policy Button
                TextButton(
                    onClick = onViewPrivacyPolicy,
                    modifier = Modifier.padding(bottom = 16.dp)
                ) {
                    // The label is an inline literal, not read through stringResource like the
                    // other texts. It is drawn at 70% alpha of onSurfaceVariant to keep it
                    // subdued.
                    Text(
                        text = "プライバシーポリシー", 
                        color = colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                
                // Trailing space, so the last button keeps a margin when the column is scrolled to
                // its end.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

@Composable
fun AnimatedTitle() {
    // A single infinite transition drives the title pulse. Its label and the animation's label
    // only name them for tooling.
    val infiniteTransition = rememberInfiniteTransition(label = "title")
    // Runs from 0.95 to 1.05 over 2000 ms and then back, so one full pulse takes 4000 ms. Reverse
    // mode avoids a jump when the loop restarts.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.95f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // The scale applies to both title lines together, around the column's center. It only changes
    // how they are drawn, so the layout size stays the same and the subtitle below does not shift.
    Column(
        modifier = Modifier.scale(scale),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both lines share one brush. With default start and end points, each line gets its own
        // full sweep from primary to tertiary across its drawn area.
        val brush = Brush.linearGradient(
            colors = listOf(
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.tertiary
            )
        )
        Text(
            text = "脳トレ",
            style = TextStyle(
                brush = brush,
                fontSize = 48.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
        )
        Text(
            text = "瞬間記憶ゲーム",
            style = TextStyle(
                brush = brush,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
    }
}

@Composable
fun ModeSelectionCard(
    selectedMode: InstructionMode,
    onModeSelected: (InstructionMode) -> Unit
) {
    // The card is tinted with surfaceVariant at 50% alpha, so the gradient behind it stays faintly
    // visible.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.mode_selection_title),
                modifier = Modifier.padding(bottom = 12.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            
            // The row is clipped before its background is drawn, so the tinted backdrop has
            // rounded corners. The padding that comes after the background insets the toggles 4dp
            // inside it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1f on each toggle splits the width evenly. Each toggle is
                // highlighted only when selectedMode equals its own value, so any other value
                // leaves both unhighlighted.
                ModeToggleButton(
                    text = "ノーマル",
                    selected = selectedMode == InstructionMode.STANDARD,
                    onClick = { onModeSelected(InstructionMode.STANDARD) },
                    modifier = Modifier.weight(1f)
                )
                
                ModeToggleButton(
                    text = "ハード",
                    selected = selectedMode == InstructionMode.EXPERT,
                    onClick = { onModeSelected(InstructionMode.EXPERT) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
fun ModeToggleButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When selected, the toggle has a primary fill with onPrimary text. Otherwise it is
    // transparent, so the row's backdrop shows through, with onSurfaceVariant text.
    val backgroundColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant

    // Clipping comes before background and clickable, so both the fill and the touch ripple stay
    // inside the 8dp rounded corners.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .clickable(
                enabled = true,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = contentColor,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
fun DifficultyButtons(
    onDifficultySelected: (Difficulty) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each card's lambda captures its own Difficulty constant, and the parent adds the current
        // mode before starting the game.
        DifficultyCard(
            difficulty = Difficulty.EASY,
            label = stringResource(R.string.difficulty_easy),
            icon = Icons.Rounded.School,
            onClick = { onDifficultySelected(Difficulty.EASY) }
        )
        
        DifficultyCard(
            difficulty = Difficulty.MEDIUM,
            label = stringResource(R.string.difficulty_medium),
            icon = Icons.Rounded.Extension,
            onClick = { onDifficultySelected(Difficulty.MEDIUM) }
        )
        
        DifficultyCard(
            difficulty = Difficulty.HARD,
            label = stringResource(R.string.difficulty_hard),
            icon = Icons.Rounded.Psychology,
            onClick = { onDifficultySelected(Difficulty.HARD) }
        )
    }
}

@Composable
fun DifficultyCard(
    difficulty: Difficulty,
    label: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    // The fill comes from the difficulty's own color value through Color(...), and the content is
    // fixed to white whatever the theme. The color per difficulty is therefore set outside this
    // screen.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(difficulty.color),
            contentColor = Color.White
        ),
        elevation = ButtonDefaults.buttonElevation(4.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp)
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
fun FloatingDecorations() {
    // Simple floating icons as decoration
    val infiniteTransition = rememberInfiniteTransition(label = "decorations")
    
    // Each entry holds an icon, the corner it is aligned to, and an x/y dp offset from that
    // corner. A positive y moves down: for example, the bottom-start icon sits 30dp right of and
    // 60dp above its corner.
    val items = listOf(
        Triple(Icons.Rounded.Psychology, Alignment.TopStart, 20.dp to 80.dp),
        Triple(Icons.Rounded.Extension, Alignment.TopEnd, -20.dp to 40.dp),
        Triple(Icons.Rounded.School, Alignment.BottomStart, 30.dp to (-60).dp),
        Triple(Icons.Rounded.EmojiEvents, Alignment.BottomEnd, (-40).dp to (-100).dp)
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // animateFloat is called inside the loop. The list has a fixed length and order, so these
        // calls keep the same positions in composition on every recomposition.
        items.forEachIndexed { index, (icon, alignment, offsets) ->
            val offsetY by infiniteTransition.animateFloat(
                initialValue = 0f,
                targetValue = 20f,
                animationSpec = infiniteRepeatable(
                    animation = tween(2000 + index * 500, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "float_$index"
            )
            
            // Swings between -10 and 10 degrees, over 3000 ms for index 0 up to 3900 ms for index
            // 3. These durations also differ from the bobbing durations.
            val rotation by infiniteTransition.animateFloat(
                initialValue = -10f,
                targetValue = 10f,
                animationSpec = infiniteRepeatable(
                    animation = tween(3000 + index * 300, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "rotate_$index"
            )

            // Each icon is 120dp, tinted with primary at 5% alpha so it stays faint. The float is
            // added to the base y: for example, the top-start icon moves between 80dp and 100dp.
            // rotation is read inside the graphicsLayer block and only updates the layer, while
            // offsetY is read when the modifier is built.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(120.dp)
                    .align(alignment)
                    .offset(offsets.first, offsets.second + offsetY.dp)
                    .graphicsLayer { rotationZ = rotation },
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
            )
        }
    }
}

/**
 * The preview wraps the screen in the app theme and passes no-op callbacks, so taps there do
 * nothing.
 */
@Preview(showBackground = true)
@Composable
fun MainMenuScreenPreview() {
    MemorygameTheme {
        MainMenuScreen(
            onStartGame = { _, _ -> },
            onViewRanking = {},
            onViewPrivacyPolicy = {}
        )
    }
}
