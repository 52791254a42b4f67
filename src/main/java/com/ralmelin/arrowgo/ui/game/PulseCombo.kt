package com.ralmelin.arrowgo.ui.game

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Show the COMBO badge for 850ms whenever the combo pulse is positive;
// a zero pulse leaves it hidden.
internal suspend fun pulseCombo(comboPulse: MutableIntState, comboVisible: MutableState<Boolean>) {
    // A zero or negative pulse leaves visibility unchanged rather than forcing the badge hidden.
    if (comboPulse.intValue > 0) {
        comboVisible.value = true
        delay(850)
        comboVisible.value = false
    }
}
