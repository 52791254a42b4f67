package com.ralmelin.arrowgo.ui.game

import com.ralmelin.arrowgo.audio.GameAudio
import com.ralmelin.arrowgo.audio.Haptics
import com.ralmelin.arrowgo.game.GameViewModel

// Try to spend a hint: tick on success, otherwise thud with a blocked haptic.
internal suspend fun useHint(model: GameViewModel, audio: GameAudio, haptics: Haptics) {
    // A false result gets the same thud and blocked haptic as a wand with nothing to clear.
    if (model.tryUseHint()) {
        audio.uiTick()
    } else {
        audio.thud(); haptics.blocked()
    }
}
