/*
 * One calendar cell: its day number and matching epoch day.
 */
package com.ralmelin.arrowgo.ui.screens

internal class MonthDay(val dayOfMonth: Int, val epochDay: Long)
