package com.ralmelin.arrowgo.ui.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.ralmelin.arrowgo.audio.GameAudio

// Releases the game audio when the screen leaves composition.
private fun DisposableEffectScope.releaseOnDispose(audio: GameAudio): DisposableEffectResult =
    onDispose { audio.release() }
