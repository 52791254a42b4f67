/*
 * Shows ThemesScreen on its own by replacing MainActivity's content, using a default PlayerState
 * and callbacks that do nothing. It then checks that each palette's label appears with its price
 * in the same node. Each entry after the first is scrolled into view before it is checked, and the
 * first, Paper Ink, is found last by scrolling back.
 */
package com.ralmelin.arrowgo.ui.screens

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralmelin.arrowgo.MainActivity
import com.ralmelin.arrowgo.data.PlayerState
import com.ralmelin.arrowgo.ui.theme.GameThemes
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ThemesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun showsEachPalettesNameAndPrice() {
        rule.activity.setContent { ThemesScreen(PlayerState(), onBack = {}, onApply = {}, onUnlock = { _, _ -> }) }
        for (spec in GameThemes.all.drop(1)) {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(spec.label))
            rule.onNodeWithText(spec.label).assertExists()
            // The combined matcher needs the label and the price in one merged node, so a price
            // shown elsewhere does not count.
            rule.onNode(hasText(spec.label) and hasText("${spec.price}")).assertExists()
        }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Paper Ink"))
        rule.onNodeWithText("Paper Ink").assertExists()
    }
}
