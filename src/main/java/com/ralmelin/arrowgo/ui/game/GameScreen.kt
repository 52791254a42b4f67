package com.ralmelin.arrowgo.ui.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.engine.GameMode
import com.ralmelin.arrowgo.game.GameViewModel
import com.ralmelin.arrowgo.ui.components.ThemedBackground
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme
import kotlin.random.Random

@Composable
fun GameScreen(
    mode: GameMode,
    levelNumber: Int,
    onBack: () -> Unit,
) {
    val theme = LocalGameTheme.current

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val vm: GameViewModel = viewModel()
    val ui by vm.ui.collectAsState()
    val rush by vm.rush.collectAsState()
    val player by vm.player.collectAsState()
    // Shows the requested number until ui.level loads.
    val displayNum = ui.level?.number ?: levelNumber

    val audio = remember { GameAudio(context) }
    val haptics = remember { Haptics(context) }
    // Only audio is released when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { audio.release() } }
    // Applies the toggles on first composition and again whenever either changes.
    LaunchedEffect(player.soundOn, player.hapticsOn) {
        audio.setEnabled(player.soundOn)
        haptics.setEnabled(player.hapticsOn)
    }

    LaunchedEffect(mode, levelNumber) { vm.ensureLoaded(mode, levelNumber) }

    val escapes = remember { mutableStateListOf<EscapeFx>() }
    val shakes = remember { mutableStateListOf<ShakeFx>() }
    val bursts = remember { mutableStateListOf<BurstFx>() }
    // A fixed seed gives the same burst sequence every time this screen is first composed.
    val burstRng = remember { Random(7) }
    var comboPulse by remember { mutableIntStateOf(0) }

    // ─── New level → clear per-level fx ───
    LaunchedEffect(ui.level) {
        escapes.clear(); shakes.clear(); bursts.clear()
    }

    val tutorialActive = mode == GameMode.JOURNEY && levelNumber <= 2 && !player.tutorialDone

    // Journey levels 1–2 are teaching beats: level 1 gets a free hint as the lesson.
    LaunchedEffect(ui.level, tutorialActive) {
        // Waits until the level is loaded, and runs again whenever ui.level changes, so each new
        // level object on tutorial level 1 grants another free hint.
        if (tutorialActive && levelNumber == 1 && ui.level != null) {
            vm.freeHint()
        }
    }

    ThemedBackground(theme) {
    }
}
