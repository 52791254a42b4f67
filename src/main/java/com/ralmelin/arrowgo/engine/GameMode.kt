/*
 * Enumerates the five play modes: journey, expert, zen, daily and rush.
 */
package com.ralmelin.arrowgo.engine

enum class GameMode { JOURNEY, EXPERT, ZEN, DAILY, RUSH }
