package com.ralmelin.arrowgo.engine

/** A named outline that builds its [ShapeMask] for a target width and a seed. */
abstract class ShapeSpec(val name: String) {
    abstract fun build(targetCols: Int, seed: Long): ShapeMask
}
