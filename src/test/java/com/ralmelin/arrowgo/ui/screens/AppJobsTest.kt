/*
 * Walks through each place the lobby leads to, seeding progress through ProgressRepository and
 * checking what the screens show, store and draw. freshStore clears the DataStore before the
 * activity starts and runs two empty edits after each test. Screens are recognised by visible
 * text, and the lobby counts as shown once "free every arrow" is on screen. Colours are read by
 * drawing the window's decor view into a bitmap, which needs the native graphics mode set on the
 * class.
 */
package com.ralmelin.arrowgo.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralmelin.arrowgo.ArrowGoApp
import com.ralmelin.arrowgo.MainActivity
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.data.ProgressRepository
import com.ralmelin.arrowgo.data.Streaks
import com.ralmelin.arrowgo.data.awaitOnMain
import com.ralmelin.arrowgo.data.dataStore
import com.ralmelin.arrowgo.ui.theme.GameThemes
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Issue 6: each job of the app, started from MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    private val app = ApplicationProvider.getApplicationContext<ArrowGoApp>()
    private val repo = app.repository
    private val rule = createAndroidComposeRule<MainActivity>()
    private val freshStore = object : ExternalResource() {
        override fun before() = awaitOnMain { app.dataStore.edit { it.clear() }; Unit }
        override fun after() = repeat(2) { awaitOnMain { app.dataStore.edit { } } }
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(freshStore).around(rule)

    private fun seed(block: suspend ProgressRepository.() -> Unit) = awaitOnMain { repo.block() }
    /**
     * first() takes the current PlayerState from the repository's flow, so each call returns a
     * snapshot rather than a live value.
     */
    private fun state(): PlayerState = awaitOnMain { repo.state.first() }
    /**
     * Querying all nodes yields false on no match and true on several, where a single-node query
     * would throw.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun open(label: String, expect: String) {
        rule.onNodeWithText(label).performClick()
        rule.waitUntil(5_000) { shows(expect) }
    }
    private fun headerBack() = rule.onNodeWithContentDescription("Back").performClick()
    private fun systemBack() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun screen(): Bitmap {
        lateinit var bitmap: Bitmap
        rule.activityRule.scenario.onActivity {
            val view = it.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }
    private fun assertBackground(c: Color) {
        rule.waitForIdle()
        val p = Color(screen().getPixel(4, 4))
        // Samples pixel (4, 4) near the top-left corner and accepts each colour channel within
        // 0.02 on the 0..1 scale, ignoring alpha.
        assertTrue("$p vs $c", listOf(p.red - c.red, p.green - c.green, p.blue - c.blue).all { kotlin.math.abs(it) < 0.02f })
    }

    @Test fun lobbyShowsCoinsAndLevelAndEachButtonOpensItsPlace() {
        // A new player's lobby shows Level 1 and a coin balance of 50.
        rule.waitUntil(5_000) { shows("Level 1") && shows("50") }
        val places = listOf(
            "Play  ➜" to "Level 1", "Expert" to "Expert 1", "Rush" to "beat the clock!", "Zen" to "Zen",
            "Levels" to "Chapter 1", "Daily" to "current streak", "Themes" to "Paper Ink",
            "Stats" to "Achievements", "Settings" to "Reduced motion",
        )
        for ((button, place) in places) {
            open(button, place)
            // The lobby tagline must be gone, which shows the button really left the lobby.
            assertTrue(button, !shows("free every arrow"))
            headerBack()
            rule.waitUntil(5_000) { shows("free every arrow") }
        }
    }

    @Test fun levelsListChaptersAndTheGridOpensUnlockedLevelsOnly() {
        // Clearing journey levels 1 and 2 is what unlocks Chapter 2 and makes level 3 open from
        // the grid.
        seed { recordJourneyClear(1, 3, 28, 5, 5, 0, 1); recordJourneyClear(2, 2, 22, 5, 6, 1, 1) }
        open("Levels", "Chapter 2")
        rule.onNodeWithText("Chapter 2").performClick()
        rule.waitForIdle()
        assertTrue(shows("Levels"))
        open("Chapter 1", "3")
        // Tapping the first locked cell must do nothing, so no "Level 4" header appears.
        rule.onAllNodesWithContentDescription("Locked")[0].performClick()
        rule.waitForIdle()
        assertTrue(shows("3") && !shows("Level 4"))
        open("3", "Level 3")
    }

    @Test fun dailyShowsStreaksAndTheMonthAndPlaysToday() {
        val today = Streaks.todayEpochDay()
        // Clears on today-5, today-2 and today-1 give a current run of 2. The best is also 2,
        // because today-5 stands alone.
        seed { for (d in listOf(today - 5, today - 2, today - 1)) recordDailyClear(d, 40, 5, 5, 0, 1) }
        open("Daily", "🔥 2")
        assertTrue(shows("🏆 2"))
        assertTrue(shows(LocalDate.ofEpochDay(today).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))))
        open("Play today's challenge", "Daily Challenge")
        rule.waitUntil(5_000) { !shows("current streak") }
    }

    @Test fun themesBuyWithEnoughCoinsOnlyAndTheAppliedPaletteColoursEveryScreen() {
        open("Themes", "Midnight")
        rule.onNodeWithText("Midnight").performClick()
        rule.waitForIdle()
        // With only 50 coins, tapping Midnight buys nothing, so only paper stays unlocked and the
        // background keeps paper's colour.
        assertEquals(setOf("paper"), state().unlockedThemes)
        assertBackground(GameThemes.paper.bgTop)

        // Seeding 300 coins raises the balance from 50 to 350. Buying Midnight then leaves 200, so
        // its price as read here is 150.
        seed { recordCasualClear(300, 0, 0, 0, 0) }
        rule.waitUntil(5_000) { shows("350") }
        rule.onNodeWithText("Midnight").performClick()
        rule.waitUntil(5_000) { shows("200") }
        assertEquals("midnight", state().themeId)
        assertBackground(GameThemes.midnight.bgTop)
        headerBack()
        rule.waitUntil(5_000) { shows("free every arrow") }
        // Back in the lobby, the background still uses Midnight, which shows the applied palette
        // reaches screens beyond Themes.
        assertBackground(GameThemes.midnight.bgTop)
    }

    @Test fun statsShowFiguresAndAchievements() {
        seed { recordJourneyClear(1, 3, 28, 12, 12, 0, 5) }
        // One clear with these figures earns two of the nineteen achievements, and its numbers
        // appear among the stats.
        open("Stats", "2/19 achievements")
        for (t in listOf("12", "arrows freed", "×5", "First Flight", "Combo x5", "Legend")) assertTrue(t, shows(t))
    }

    @Test fun settingsSwitchesStaySwitchedAfterARestartAndReducedMotionStillsTheLobby() {
        open("Settings", "Reduced motion")
        // Switch 0 is sound and switch 2 is reduced motion, as the awaited state shows; switch 1
        // is expected on before and after the restart.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.waitUntil(5_000) { state().let { !it.soundOn && it.reducedMotion } }
        // Recreating the activity rebuilds the screens from stored state, so the switch positions
        // that follow must come from the DataStore.
        rule.activityRule.scenario.recreate()
        open("Settings", "Reduced motion")
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onAllNodes(isToggleable())[1].assertIsOn()
        rule.onAllNodes(isToggleable())[2].assertIsOn()
        assertFalse(lobbyMoves())

        open("Settings", "Reduced motion")
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.waitUntil(5_000) { !state().reducedMotion }
        assertTrue(lobbyMoves())
    }

    /** Back to the Lobby on a hand-driven clock: does its background change over three seconds? */
    private fun lobbyMoves(): Boolean {
        // With autoAdvance off, the clock moves only through advanceTimeBy, so two snapshots 3 s
        // apart compare fixed moments of any animation.
        rule.mainClock.autoAdvance = false
        headerBack()
        rule.mainClock.advanceTimeBy(1_000)
        val before = screen()
        rule.mainClock.advanceTimeBy(3_000)
        val moved = !before.sameAs(screen())
        rule.mainClock.autoAdvance = true
        return moved
    }

    @Test fun systemBackReturnsToTheLobbyAndIsNotConsumedThere() {
        open("Levels", "Chapter 1")
        open("Chapter 1", "1")
        systemBack()
        rule.waitUntil(5_000) { shows("Levels") }
        systemBack()
        rule.waitUntil(5_000) { shows("free every arrow") }
        var finishing = false
        // On the lobby no handler takes the back press, so the dispatcher's default finishes the
        // activity, and isFinishing is read inside the same callback.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
