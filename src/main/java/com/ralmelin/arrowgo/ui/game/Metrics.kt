package com.ralmelin.arrowgo.ui.game

// Cell size and board origin offsets for mapping grid cells to screen space.
internal class Metrics(val cell: Float, val ox: Float, val oy: Float)
