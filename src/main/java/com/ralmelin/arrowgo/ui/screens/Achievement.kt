/*
 * Holds one achievement's emoji, title, goal text and earned flag.
 */
package com.ralmelin.arrowgo.ui.screens

internal class Achievement(val emoji: String, val title: String, val goal: String, val achieved: Boolean)
