package com.ralmelin.arrowgo.engine

/** The four orthogonal directions; rows grow downwards, as on screen. */
enum class Direction(val dRow: Int, val dCol: Int) {
    UP(-1, 0), RIGHT(0, 1), DOWN(1, 0), LEFT(0, -1)
}
