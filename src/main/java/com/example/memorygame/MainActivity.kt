/*
 * Runs the app's only activity: it creates one ScoreRepository, passes it to a GameViewModel
 * through a factory, and shows a Compose navigation stack that moves between the menu, gameplay,
 * results and ranking screens. Navigation state is a back stack of GameNavKey values. Each screen
 * callback calls the shared view model and then pushes, removes or replaces keys. The menu is
 * tagged as the list pane and the other screens as detail panes, so on wide windows the
 * list-detail strategy can show two of them side by side.
 */
package com.example.memorygame

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.adaptive.navigation3.ListDetailSceneStrategy
import androidx.compose.material3.adaptive.navigation3.rememberListDetailSceneStrategy
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.example.memorygame.data.ScoreRepository
import com.example.memorygame.nav.GameNavKey
import com.example.memorygame.ui.screens.GameplayScreen
import com.example.memorygame.ui.screens.MainMenuScreen
import com.example.memorygame.ui.screens.RankingScreen
import com.example.memorygame.ui.screens.ResultsScreen
import com.example.memorygame.ui.theme.MemorygameTheme
import com.example.memorygame.ui.viewmodel.GameViewModel
import kotlinx.coroutines.flow.collectLatest

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets the composed content extend under the system bars instead of being inset by the
        // window.
        enableEdgeToEdge()
        
        // リポジトリの初期化
        val scoreRepository = ScoreRepository(applicationContext)
        
        // The view model below is requested outside NavDisplay, so its owner is the activity, not
        // a nav entry. Every screen therefore works on the same game state.
        setContent {
            MemorygameTheme {
                // ViewModelの取得（ファクトリで注入）
                val gameViewModel: GameViewModel = viewModel(
                    factory = GameViewModelFactory(scoreRepository)
                )
                
                // 広告表示結果イベントの監視
                LaunchedEffect(Unit) {
                    // The effect is keyed on Unit, so this collector starts once when the content
                    // enters composition and is not restarted on recomposition. The emitted value
                    // is ignored, and each emission shows the same long toast.
                    gameViewModel.adEvents.collectLatest {
                        Toast.makeText(applicationContext, "【広告表示】3回失敗しました。次の挑戦に向けて準備しましょう！", Toast.LENGTH_LONG).show()
                    }
                }
                
                // NavigationのバックスタックをCompose管理で持つ
                val backStack = rememberNavBackStack(GameNavKey.MainMenu)
                
                // List-Detail レイアウト対応の戦略を作成
                val sceneStrategy = rememberListDetailSceneStrategy<NavKey>()
                
                // System back pops the topmost key. The saveable-state decorator keeps each
                // entry's rememberSaveable values while it is on the stack. The view-model-store
                // decorator gives each entry its own store, but the GameViewModel above is not
                // created through it. The cast in entryProvider requires every key on the stack to
                // be a GameNavKey.
                NavDisplay(
                    backStack = backStack,
                    onBack = {
                        backStack.removeAt(backStack.size - 1)
                    },
                    entryDecorators = listOf(
                        rememberSaveableStateHolderNavEntryDecorator(),
                        rememberViewModelStoreNavEntryDecorator()
                    ),
                    sceneStrategies = listOf(sceneStrategy),
                    entryProvider = { key ->
                        val myKey = key as GameNavKey
                        when (myKey) {
                            is GameNavKey.MainMenu -> {
                                // The menu is the list pane. Starting a game sets up the new round
                                // in the view model before Gameplay is pushed, so the gameplay
                                // screen first composes against the fresh state.
                                androidx.navigation3.runtime.NavEntry(
                                    myKey,
                                    metadata = ListDetailSceneStrategy.listPane()
                                ) {
                                    MainMenuScreen(
                                        onStartGame = { difficulty, mode ->
                                            gameViewModel.startNewGame(difficulty, mode)
                                            backStack.add(GameNavKey.Gameplay)
                                        },
                                        onViewRanking = {
                                            backStack.add(GameNavKey.Ranking)
                                        },
                                        onViewPrivacyPolicy = {
                                            // プライバシーポリシーページを開く
                                            val intent = Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://developer.example/app-development/brain-training-privacy-policy/")
                                            )
                                            startActivity(intent)
                                        }
                                    )
                                }
                            }
                            
                            is GameNavKey.Ranking -> {
                                // Ranking takes the repository directly rather than going through
                                // the view model. Its back action removes this key by equality
                                // instead of popping the top, so it still removes Ranking if
                                // another entry sits above it.
                                androidx.navigation3.runtime.NavEntry(
                                    myKey,
                                    metadata = ListDetailSceneStrategy.detailPane()
                                ) {
                                    RankingScreen(
                                        scoreRepository = scoreRepository,
                                        onBack = {
                                            backStack.remove(myKey)
                                        }
                                    )
                                }
                            }
                            
                            is GameNavKey.Gameplay -> {
                                androidx.navigation3.runtime.NavEntry(
                                    myKey,
                                    metadata = ListDetailSceneStrategy.detailPane()
                                ) {
                                    // Level and difficulty are read before resetToReady runs, so
                                    // the Results key records the finished round's values no
                                    // matter what the reset changes. Results is pushed on top of
                                    // Gameplay, which stays on the stack underneath. Exiting
                                    // clears the game state and replaces the whole stack with a
                                    // single MainMenu key.
                                    GameplayScreen(
                                        viewModel = gameViewModel,
                                        onGameFinished = { success, info ->
                                            val state = gameViewModel.uiState.value
                                            val currentLevel = state.level
                                            val difficulty = state.difficulty
                                            // 結果画面へ遷移する前にゲーム状態をリセット
                                            gameViewModel.resetToReady()
                                            // 結果画面へ遷移
                                            backStack.add(
                                                GameNavKey.Results(
                                                    success = success,
                                                    level = currentLevel,
                                                    difficulty = difficulty,
                                                    failureInfo = info
                                                )
                                            )
                                        },
                                        onExit = {
                                            gameViewModel.clearGameState()
                                            backStack.clear()
                                            backStack.add(GameNavKey.MainMenu)
                                        }
                                    )
                                }
                            }
                            
                            is GameNavKey.Results -> {
                                // Results reads everything from its key, not from the view model,
                                // so it keeps showing the round that produced it even after the
                                // state was reset. Next level, retry and review each prepare a
                                // round in the view model and then remove this key, which reveals
                                // the Gameplay entry still below. Going back to the menu clears
                                // the state and rebuilds the stack as just MainMenu, which drops
                                // Gameplay as well.
                                androidx.navigation3.runtime.NavEntry(
                                    myKey,
                                    metadata = ListDetailSceneStrategy.detailPane()
                                ) {
                                    ResultsScreen(
                                        success = myKey.success,
                                        currentLevel = myKey.level,
                                        difficulty = myKey.difficulty,
                                        failureInfo = myKey.failureInfo,
                                        onBackToMenu = {
                                            gameViewModel.clearGameState()
                                            backStack.clear()
                                            backStack.add(GameNavKey.MainMenu)
                                        },
                                        onNextLevel = {
                                            gameViewModel.nextLevel()
                                            backStack.remove(myKey)
                                        },
                                        onRetry = {
                                            gameViewModel.startLevel()
                                            backStack.remove(myKey)
                                        },
                                        onReview = {
                                            gameViewModel.startReviewWithAd()
                                            backStack.remove(myKey)
                                        }
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
