package com.ralmelin.arrowgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import com.ralmelin.arrowgo.ui.theme.LocalGameTheme

/** The theme's bgTop-to-bgBottom gradient filling the screen behind [content]. */
@Composable
fun ThemedBackground(theme: GameThemeSpec, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(theme.bgTop, theme.bgBottom))),
        content = content,
    )
}

/** A screen's top bar: back button, title over subtitle, and [right] at the end. */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    right: @Composable () -> Unit = ComposableSingletonsUi.emptyContent,
) {
    val theme = LocalGameTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackButton(onBack = onBack, theme = theme)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = theme.ink, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = theme.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        right()
    }
}

@Composable
fun BackButton(onBack: () -> Unit, theme: GameThemeSpec) {
    Surface(
        modifier = Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack),
        shape = CircleShape,
        color = theme.paper,
        shadowElevation = 2.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = theme.ink, modifier = Modifier.size(22.dp))
        }
    }
}

/** The player's coin balance: a gold coin and the count on a paper pill. */
@Composable
fun CoinChip(coins: Int, theme: GameThemeSpec) {
    Surface(shape = RoundedCornerShape(50), color = theme.paper, shadowElevation = 2.dp) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(16.dp).background(theme.gold, CircleShape))
            Spacer(Modifier.width(7.dp))
            Text(text = "$coins", color = theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** Rounded action button; [subtitle], when given, shows small under [label]. */
@Composable
fun PillButton(
    label: String,
    background: Color,
    foreground: Color,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = background,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, color = foreground, fontSize = 15.sp, fontWeight = FontWeight.Black)
            if (subtitle != null) {
                Text(subtitle, color = foreground.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
