/*
 * Runs the rounds of a number-memory game and publishes each change as an immutable GameUiState
 * through uiState. startLevel builds circles with unique random numbers at scattered positions and
 * picks an instruction. It shows the numbers, then a countdown coroutine switches the round to
 * WAITING_FOR_INPUT. Each tap goes from onCircleTapped into tappedIds and then to validateInput.
 * validateInput checks the tap against the sorted order or the precomputed targetNumber and calls
 * finishGame, which saves a high score or counts the loss. tappedIds and timerJob carry over
 * between rounds, so each new round clears the list and cancels the job before it starts.
 */
package com.example.memorygame.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.memorygame.R
import com.example.memorygame.data.ScoreRepository
import com.example.memorygame.nav.FailureInfo
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When scoreRepository is null, the safe call in finishGame skips saving, so high scores are
 * simply not recorded.
 */
class GameViewModel(private val scoreRepository: ScoreRepository? = null) : ViewModel() {

    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * A conflated channel holds at most one pending event, so trySend never suspends, and events
     * sent before the collector reads them merge into one.
     */
    private val _adEvents = Channel<Unit>(Channel.CONFLATED)
    val adEvents: Flow<Unit> = _adEvents.receiveAsFlow()
    /**
     * Counts failures for the whole life of this view model; none of the reset methods set it back
     * to zero.
     */
    private var gameOverCount = 0

    private var timerJob: Job? = null
    /** Set while the game is paused; the countdown's ticks then pass without counting. */
    var isPaused = false
    /**
     * Holds the ids tapped in the current round, in tap order; its size gives the position in the
     * expected sequence.
     */
    private val tappedIds = mutableListOf<Int>()
    
    // Vibrant color palette for the circles
    private val circleColors = listOf(
        0xFFFF5252L,
        0xFFFF4081L,
        0xFFE040FBL,
        0xFF7C4DFFL,
        0xFF536DFEL,
        0xFF448AFFL,
        0xFFFF6D00L,
        0xFFD50000L,
        0xFF00C853L,
        0xFF0091EAL,
        0xFF6200EAL,
        0xFFAA00FFL
    )

    /**
     * A round starts as soon as the view model exists, using the defaults of GameUiState.
     */
    init {
        startLevel()
    }

    fun startLevel(targetLevel: Int? = null) {
        // Cancelling first keeps an old countdown from switching the new round to
        // WAITING_FOR_INPUT.
        timerJob?.cancel()
        tappedIds.clear()
        if (targetLevel != null) {
            _uiState.update { it.copy(level = targetLevel) }
        }
        
        val currentLevel = _uiState.value.level
        val difficulty = _uiState.value.difficulty
        // Counts the numbers in the inclusive range, so 1..20 gives 20.
        val availableNumbers = difficulty.range.last - difficulty.range.first + 1

        // Starts at 5, adds 1 every 2 levels, caps at available numbers
        val numCount = (5 + (currentLevel - 1) / 2).coerceAtMost(availableNumbers)
        
        // Timer: 5 seconds at start, decreases with level, minimum of 1.5 seconds
        val baseTime = 5000L
        val decreasePerLevel = 300L
        // Level 1 gives 5000 ms and level 5 gives 3800 ms. Level 13 would give 1400 ms, so it is
        // raised to 1500 ms.
        val visibilityTime = (baseTime - (currentLevel - 1) * decreasePerLevel).coerceAtLeast(1500L)
        
        // Reset state to ready
        _uiState.update { 
            it.copy(
                gameState = GameState.READY,
                failureInfo = null
            )
        }

        // Create a list of possible instructions
        // Weighted: Asc/Desc have more chances to appear
        val basicInstructions = listOf(InstructionType.ASCENDING, InstructionType.DESCENDING)
        val allInstructions = mutableListOf(InstructionType.LARGEST, InstructionType.SMALLEST)
        
        // For level 1 or above, numCount is at least 5 unless the range holds fewer numbers, so
        // these checks matter only for very small ranges.
        if (numCount >= 2) {
            allInstructions.add(InstructionType.SECOND_LARGEST)
            allInstructions.add(InstructionType.SECOND_SMALLEST)
        }
        if (numCount >= 3) {
            allInstructions.add(InstructionType.THIRD_LARGEST)
            allInstructions.add(InstructionType.THIRD_SMALLEST)
        }
        if (numCount >= 4) {
            allInstructions.add(InstructionType.FOURTH_LARGEST)
            allInstructions.add(InstructionType.FOURTH_SMALLEST)
        }

        // Determine instruction (75% chance for Asc/Desc, 25% for others combined)
        val instruction = if (Random.nextFloat() < 0.75f) {
            // Each of ASCENDING and DESCENDING comes up 37.5% of the time. The other 25% is split
            // evenly over the list, for example about 3.1% each when all eight entries are
            // present.
            basicInstructions.random()
        } else {
            allInstructions.random()
        }
        
        // Generate unique numbers from the selected range
        val numbers = mutableSetOf<Int>()
        // The loop ends only because numCount was capped at the size of the range, since the set
        // ignores repeated draws.
        while (numbers.size < numCount) {
            numbers.add(Random.nextInt(difficulty.range.first, difficulty.range.last + 1))
        }
        
        // Random positions to avoid overlap
        val circles = mutableListOf<CircleData>()
        // A squared distance of 0.02 keeps circle centres about 0.141 apart in the normalized 0..1
        // space.
        val minDistanceSq = 0.02f

        
        // Shuffle numbers for random positioning
        val shuffledNumbers = numbers.toList().shuffled()
        val shuffledColors = circleColors.shuffled()
        
        for (i in shuffledNumbers.indices) {
            var x: Float
            var y: Float
            var attempts = 0
            
            // Positions stay within 0.15..0.85; give up after 100 attempts
            do {
                // Maps nextFloat's [0, 1) to [0.15, 0.85), which keeps a margin from every edge.
                x = Random.nextFloat() * 0.7f + 0.15f
                y = Random.nextFloat() * 0.7f + 0.15f
                attempts++
            } while (circles.any { 
                val dx = it.x - x
                val dy = it.y - y
                (dx * dx + dy * dy) < minDistanceSq
            } && attempts < 100)
            
            // Ids are the indices 0..n-1, unique within a round. Colors repeat modulo the 12-entry
            // palette if there are more circles than colors.
            circles.add(
                CircleData(
                    id = i,
                    number = shuffledNumbers[i],
                    x = x,
                    y = y,
                    color = shuffledColors[i % shuffledColors.size]
                )
            )
        }

        tappedIds.clear()
        
        // Cancel existing timer and start a new one
        timerJob?.cancel()

        
        // Pre-calculate target number for specific instructions once
        val sortedNums = circles.map { it.number }.sorted()
        // With numbers [3, 7, 12, 18, 25], SECOND_LARGEST gives index 3, which is 18, and
        // THIRD_SMALLEST gives index 2, which is 12. getOrNull returns null when too few numbers
        // exist, and the ordering instructions always get null.
        val targetNumVal = when (instruction) {
            InstructionType.LARGEST -> sortedNums.last()
            InstructionType.SMALLEST -> sortedNums.first()
            InstructionType.SECOND_LARGEST -> sortedNums.getOrNull(sortedNums.size - 2)
            InstructionType.SECOND_SMALLEST -> sortedNums.getOrNull(1)
            InstructionType.THIRD_LARGEST -> sortedNums.getOrNull(sortedNums.size - 3)
            InstructionType.THIRD_SMALLEST -> sortedNums.getOrNull(2)
            InstructionType.FOURTH_LARGEST -> sortedNums.getOrNull(sortedNums.size - 4)
            InstructionType.FOURTH_SMALLEST -> sortedNums.getOrNull(3)
            else -> null
        }

        // One update publishes the whole round at once, so observers never see the new circles
        // with the old instruction.
        _uiState.update { 
            it.copy(
                circles = circles,
                instruction = instruction,
                gameState = GameState.SHOWING_NUMBERS,
                showSuccess = false,
                timeLeftMillis = visibilityTime,
                totalTimeMillis = visibilityTime,
                targetNumber = targetNumVal,
                failureInfo = null
            )
        }
        
        // The countdown adds 16 ms per tick rather than reading a clock, so a 5000 ms window takes
        // 313 ticks and lasts longer if delays run late or the game is paused.
        timerJob = viewModelScope.launch {
            var elapsed = 0L
            while (elapsed < visibilityTime) {
                delay(16.toDuration(DurationUnit.MILLISECONDS))
                // A paused tick still waits its 16 ms but does not advance elapsed, so the time
                // left stays frozen.
                if (isPaused) continue
                elapsed += 16
                _uiState.update { it.copy(timeLeftMillis = (visibilityTime - elapsed).coerceAtLeast(0)) }
            }
            // Input opens only after the full window has counted down.
            _uiState.update { it.copy(gameState = GameState.WAITING_FOR_INPUT, timeLeftMillis = 0) }
        }
    }


    fun onCircleTapped(circleId: Int) {
        val currentState = _uiState.value
        // Taps are ignored while the numbers are showing and after the round has finished.
        if (currentState.gameState != GameState.WAITING_FOR_INPUT) return
        
        val tappedCircle = currentState.circles.find { it.id == circleId } ?: return
        // Ignoring a second tap on the same circle keeps tappedIds free of duplicates.
        if (tappedCircle.isTapped) return

        tappedIds.add(circleId)
        
        // Mark as tapped in UI
        val newCircles = currentState.circles.map {
            if (it.id == circleId) it.copy(isTapped = true) else it
        }
        _uiState.update { it.copy(circles = newCircles) }

        // validateInput reads the state after the update above and relies on this id being the
        // last one in tappedIds.
        validateInput()
    }

    private fun validateInput() {
        val currentState = _uiState.value
        val circles = currentState.circles
        // last() needs a non-empty list, which holds because the only caller adds an id just
        // before.
        val lastTappedId = tappedIds.last()
        // The !! cannot fail because the id was found among these same circles in onCircleTapped.
        val lastTappedCircle = circles.find { it.id == lastTappedId }!!
        val instruction = currentState.instruction

        when (instruction) {
            InstructionType.ASCENDING -> {
                val expectedOrder = circles.sortedBy { it.number }
                // The n-th tap is compared with the n-th smallest number. With 4, 9 and 15,
                // tapping 9 first fails with expected 4 and tapped 9; the numbers are unique, so
                // there are no ties.
                val expectedNumber = expectedOrder[tappedIds.size - 1].number
                if (lastTappedCircle.number != expectedNumber) {
                    finishGame(false, FailureInfo(R.string.failure_expected_tapped, listOf(expectedNumber.toString(), lastTappedCircle.number.toString())))
                } else if (tappedIds.size == circles.size) {
                    finishGame(true)
                }
            }
            InstructionType.DESCENDING -> {
                val expectedOrder = circles.sortedByDescending { it.number }
                val expectedNumber = expectedOrder[tappedIds.size - 1].number
                if (lastTappedCircle.number != expectedNumber) {
                    finishGame(false, FailureInfo(R.string.failure_expected_tapped, listOf(expectedNumber.toString(), lastTappedCircle.number.toString())))
                } else if (tappedIds.size == circles.size) {
                    finishGame(true)
                }
            }
            else -> {
                // For single-target instructions the first tap decides the round, whether it is
                // right or wrong.
                val targetNum = currentState.targetNumber
                val sortedDesc = circles.map { it.number }.sortedDescending()
                // Builds the shown list largest first, for example "25, 18, 12, 7, 3".
                val allValuesStr = sortedDesc.joinToString(", ")
                
                if (targetNum != null && lastTappedCircle.number == targetNum) {
                    finishGame(true)
                } else {
                    // targetNumber is null only when getOrNull found no such rank among the
                    // circles.
                    val failureInfo = if (targetNum != null) {
                         FailureInfo(R.string.failure_correct_was, listOf(targetNum.toString(), allValuesStr))
                    } else {
                         FailureInfo(R.string.failure_target_error)
                    }
                    finishGame(false, failureInfo)
                }
            }
        }
    }

    private fun finishGame(success: Boolean, failureInfo: FailureInfo? = null) {
        val currentState = _uiState.value
        
        if (success) {
            // The difficulty, mode and level saved are the snapshot read before FINISHED is set.
            viewModelScope.launch {
                scoreRepository?.updateHighScore(
                    currentState.difficulty,
                    currentState.instructionMode,
                    currentState.level
                )
            }
        } else {
            gameOverCount++
            if (gameOverCount % 3 == 0) {
                // An ad event fires on the 3rd, 6th, 9th failure and so on.
                _adEvents.trySend(Unit)
            }
        }
        
        // Setting FINISHED is what makes onCircleTapped ignore further taps.
        _uiState.update { 
            it.copy(
                gameState = GameState.FINISHED,
                showSuccess = success,
                failureInfo = failureInfo
            )
        }
    }

    /**
     * Raises the level first; startLevel then reads the new level because it is called without a
     * target.
     */
    fun nextLevel() {
        _uiState.update { it.copy(level = it.level + 1) }
        startLevel()
    }

    /**
     * Goes back to level 1 but keeps the current difficulty and instructionMode.
     */
    fun resetGame() {
        timerJob?.cancel()
        tappedIds.clear()
        startLevel(targetLevel = 1)
    }

    /**
     * Difficulty and mode must be stored before startLevel runs, because startLevel reads them to
     * size the range and pick numbers.
     */
    fun startNewGame(difficulty: Difficulty, mode: InstructionMode = InstructionMode.STANDARD) {
        timerJob?.cancel()
        tappedIds.clear()
        _uiState.update { 
            it.copy(
                level = 1,
                difficulty = difficulty,
                instructionMode = mode
            )
        }
        startLevel(targetLevel = 1)
    }

    /**
     * Stops the countdown without building new circles, so the previous round's circles stay in
     * the state.
     */
    fun resetToReady() {
        timerJob?.cancel()
        _uiState.update { 
            it.copy(
                gameState = GameState.READY,
                failureInfo = null
            )
        }
    }
    
    /**
     * Sends an ad event every time, apart from the failure count, and REVIEWING makes
     * onCircleTapped ignore taps.
     */
    fun startReviewWithAd() {
        _adEvents.trySend(Unit)
        _uiState.update { 
            it.copy(
                gameState = GameState.REVIEWING
            )
        }
    }
    
    /**
     * After this no round runs until startLevel or startNewGame is called; gameOverCount and
     * isPaused keep their values.
     */
    fun clearGameState() {
        timerJob?.cancel()
        tappedIds.clear()
        _uiState.update { 
            GameUiState() // Reset to default state
        }
    }
}
