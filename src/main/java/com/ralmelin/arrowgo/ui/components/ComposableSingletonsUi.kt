/*
 * Holds one shared composable lambda that renders no content at all.
 */
package com.ralmelin.arrowgo.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsUi {
  /** Composable that emits nothing. */
  val emptyContent: @Composable () -> Unit = @Composable {
  }
}
