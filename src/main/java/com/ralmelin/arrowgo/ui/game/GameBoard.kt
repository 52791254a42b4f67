/*
 * Draws the puzzle board on a Canvas and maps touches back to pieces. metrics fits the mask's grid
 * into the canvas. A camera of zoom and screen-pixel pan is applied as one transform to everything
 * drawn, and taps are mapped back to the grid with (tap - pan) / zoom. Resting and shaking pieces
 * go through drawSnake, and escaping pieces go through drawEscape, which slides sample points
 * along a path that runs past the head. Both end in drawSnakePoints, which strokes the body and
 * fills an arrowhead.
 */
package com.ralmelin.arrowgo.ui.game

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import com.ralmelin.arrowgo.engine.BoardState
import com.ralmelin.arrowgo.engine.Cell
import com.ralmelin.arrowgo.engine.Direction
import com.ralmelin.arrowgo.ui.theme.GameThemeSpec
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * The game board: silhouette, snakes with their direction arrows, the escape / shake / burst
 * effects, plus pinch/drag zoom and tap (incl. double-tap to zoom).
 *
 * The camera (zoom + pan) lives in [zoom]/[pan] and is applied as a canvas transform via
 * [DrawScope.withTransform]. Hit-testing inverts that transform back to board space.
 */
@Composable
internal fun GameBoard(
    board: BoardState,
    theme: GameThemeSpec,
    escapes: List<EscapeFx>,
    shakes: List<ShakeFx>,
    bursts: List<BurstFx>,
    hintId: Int?,
    onTapPiece: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointerInput(Unit) blocks are never restarted, so they read the board and callback
    // through these holders instead of the values captured at first composition.
    val latestBoard = rememberUpdatedState(board)
    val latestOnTap = rememberUpdatedState(onTapPiece)

    // Camera: zoom ≥ 1, pan in screen px. Applied as a canvas transform every draw.
    var zoom by remember { mutableFloatStateOf(1f) }
    // A board point p appears on screen at pan + p * zoom, which is the inverse of the (tap - pan)
    // / zoom used by the gesture handlers.
    var pan by remember { mutableStateOf(Offset.Zero) }

    // Pulse for the hinted snake's width.
    val infinite = rememberInfiniteTransition(label = "hint")
    // Runs 0 to 1 over 700 ms and back, so a hinted piece's width swings between 1x and 1.3x.
    val pulse by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "hintPulse",
    )

    Canvas(
        modifier = modifier
            .clipToBounds()
            // Tap (and double-tap to zoom) — separate from the transform gestures.
            .pointerInput(Unit) {
                // onTap uses floor rather than toInt truncation, so a point just left of or above
                // the grid gives -1 instead of falling into row or column 0.
                detectTapGestures(
                    onDoubleTap = { tapOffset ->
                        val w = size.width.toFloat(); val h = size.height.toFloat()
                        if (zoom > 1.4f) {
                            // Past 1.4x, a double tap resets the camera; otherwise it zooms in on
                            // the tapped spot.
                            zoom = 1f; pan = Offset.Zero
                        } else {
                            val target = 2.6f
                            // The board point under the finger, found with the current camera
                            // before zoom changes.
                            val world = (tapOffset - pan) / zoom
                            zoom = target
                            // Puts that board point back under the finger at 2.6x. For example, a
                            // tap at (300,400) from zoom 1 and pan 0 gives pan (300-780, 400-1040)
                            // = (-480,-640), which is inside the clamp range for a 1000 px wide
                            // view.
                            pan = clampPan(tapOffset - world * target, target, w, h)
                        }
                    },
                    onTap = { tap ->
                        val m = metrics(size.width.toFloat(), size.height.toFloat(), latestBoard.value)
                        val world = (tap - pan) / zoom
                        val col = floor((world.x - m.ox) / m.cell).toInt()
                        val row = floor((world.y - m.oy) / m.cell).toInt()
                        latestBoard.value.pieceAt(row, col)?.let { latestOnTap.value(it.id) }
                    },
                )
            }
            // Pinch + drag pan.
            .pointerInput(Unit) {
                // With panZoomLock false, a pinch can pan and zoom in the same gesture.
                detectTransformGestures(panZoomLock = false) { centroid, panDelta, zoomDelta, _ ->
                    val w = size.width.toFloat(); val h = size.height.toFloat()
                    val newZoom = (zoom * zoomDelta).coerceIn(MIN_ZOOM, MAX_ZOOM)
                    // Keep the point under the fingers stationary while zooming, then apply pan.
                    val world = (centroid - pan) / zoom          // world point under the centroid
                    // Both the board point and rawPan use the old pan and zoom, so pan must be
                    // written before zoom changes.
                    val rawPan = centroid - world * newZoom + panDelta
                    pan = clampPan(rawPan, newZoom, w, h)
                    zoom = newZoom
                }
            },
    ) {
        // Uses the same metrics as onTap, so drawn cells and hit-tested cells agree.
        val m = metrics(size.width, size.height, board)

        withTransform({
            translate(left = pan.x, top = pan.y)
            // Translate comes first and the pivot is the origin, so scaling does not move the pan
            // offset.
            scale(scaleX = zoom, scaleY = zoom, pivot = Offset.Zero)
        }) {
            // Paper slab backing.
            val pad = m.cell * 0.55f
            // On the tighter axis, metrics leaves a 0.8-cell margin, so this slab, 0.55 cells
            // larger than the grid, still fits at zoom 1.
            drawRoundRect(
                color = theme.paper,
                topLeft = Offset(m.ox - pad, m.oy - pad),
                size = Size(m.cell * board.mask.cols + pad * 2, m.cell * board.mask.rows + pad * 2),
                cornerRadius = CornerRadius(m.cell * 1.1f),
            )
            drawRoundRect(
                color = theme.paperEdge,
                topLeft = Offset(m.ox - pad, m.oy - pad),
                size = Size(m.cell * board.mask.cols + pad * 2, m.cell * board.mask.rows + pad * 2),
                cornerRadius = CornerRadius(m.cell * 1.1f),
                style = Stroke(width = m.cell * 0.05f),
            )

            // Silhouette.
            board.mask.cells.forEach { c ->
                drawRect(
                    color = theme.silhouetteWash,
                    topLeft = Offset(m.ox + c.col * m.cell, m.oy + c.row * m.cell),
                    size = Size(m.cell, m.cell),
                )
            }

            // Snakes.
            board.pieces.forEach { p ->
                val shake = shakes.firstOrNull { it.piece.id == p.id }
                // Defaults for each piece; the hint and shake branches below override them.
                var dx = 0f; var dy = 0f
                var ink = theme.snakeColor(p.id)
                var alpha = 1f
                var widthMul = 1f
                // The hint only changes colour and width. If a shake runs at the same time, it
                // replaces the width and blends from this accent colour.
                if (hintId != null && hintId == p.id) { ink = theme.accent; widthMul = 1f + pulse * 0.3f }
                if (shake != null) {
                    val t = shake.progress.value
                    // For example, blockDistance 1 gives 0.23 cell and blockDistance 2 gives 0.32
                    // cell; anything above that is capped at 0.34 cell.
                    val amp = min(0.34f, 0.14f + shake.travel.blockDistance * 0.09f) * m.cell
                    // One full swing along the piece's own direction, damped by (1 - t), so it
                    // starts and ends at rest.
                    val off = sin(t * PI.toFloat() * 2) * (1f - t) * amp
                    dx = p.direction.dCol * off; dy = p.direction.dRow * off
                    // The tint and width peak at t = 0.5, with 75% of the blocked colour and 1.12x
                    // width.
                    ink = lerp(ink, theme.blocked, sin(t * PI.toFloat()) * 0.75f)
                    widthMul = 1f + sin(t * PI.toFloat()) * 0.12f
                }
                // The shake moves the whole body by shifting the grid origin.
                drawSnake(p.body, p.direction, m.cell, m.ox + dx, m.oy + dy, ink, alpha, widthMul)
            }

            // Escaping snakes.
            escapes.forEach { e -> drawEscape(e, m) }

            // Particle bursts.
            bursts.forEach { b -> drawBurst(b, m) }
        }
    }
}

private fun metrics(w: Float, h: Float, board: BoardState): Metrics {
    val cols = board.mask.cols; val rows = board.mask.rows
    // The grid spans cols + 1.6 cells on one axis and rows + 1.6 on the other, leaving 0.8 cell
    // each side on the tighter axis. For example, a 1000x1600 canvas with 10x12 cells gives cell =
    // min(86.2, 117.6) = 86.2.
    val cell = min(w / (cols + 1.6f), h / (rows + 1.6f))
    // Centres the grid on both axes; in that example ox is about 69 and oy about 283.
    return Metrics(cell, (w - cols * cell) / 2f, (h - rows * cell) / 2f)
}


/**
 * Only the pinch path clamps to these; double tap sets 1 or 2.6 directly.
 */
private const val MIN_ZOOM = 1f
private const val MAX_ZOOM = 5f

private fun clampPan(p: Offset, zoom: Float, w: Float, h: Float): Offset {
    // Keep the zoomed board within view (no leaving huge empty margins).
    val minX = w - w * zoom   // most-negative pan
    val minY = h - h * zoom
    // Pan ranges over [w - w*zoom, 0], so the scaled canvas always covers the view. At zoom 1 pan
    // is forced to zero; at zoom 2 with w = 1000, x lies in [-1000, 0].
    return Offset(p.x.coerceIn(minX, 0f), p.y.coerceIn(minY, 0f))
}

private fun cellCenter(row: Int, col: Int, cell: Float, ox: Float, oy: Float): Offset =
    Offset(ox + col * cell + cell / 2f, oy + row * cell + cell / 2f)

private fun DrawScope.drawSnake(
    body: List<Cell>,
    dir: Direction,
    cell: Float,
    ox: Float,
    oy: Float,
    ink: Color,
    alpha: Float,
    widthScale: Float,
) {
    // The body list is treated as head-first, so reversing it puts the head last, where
    // drawSnakePoints adds the arrow.
    val pts = body.asReversed().map { cellCenter(it.row, it.col, cell, ox, oy) }  // tail → head
    drawSnakePoints(pts, dir, cell, ink, alpha, widthScale)
}

private fun DrawScope.drawSnakePoints(
    points: List<Offset>,
    dir: Direction,
    cell: Float,
    ink: Color,
    alpha: Float,
    widthScale: Float,
) {
    // A single point draws no stroke, only the arrowhead.
    if (points.isEmpty()) return
    // Multiplies the ink's own alpha instead of replacing it.
    val drawInk = ink.copy(alpha = ink.alpha * alpha)
    val stroke = cell * 0.40f * widthScale
    if (points.size > 1) {
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        drawPath(path, drawInk, style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    // Arrowhead (chunky triangle) at the head, oriented by the direction.
    val head = points.last()
    val dvec = Offset(dir.dCol.toFloat(), dir.dRow.toFloat())
    // dvec rotated by 90 degrees, used to spread the arrow's base.
    val perp = Offset(-dvec.y, dvec.x)
    // The tip length does not use widthScale; only the base half-width below grows with hint or
    // shake.
    val tip = head + dvec * (cell * 0.40f)
    val base = head - dvec * (cell * 0.04f)
    val hw = cell * 0.28f * widthScale
    val arrow = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(base.x + perp.x * hw, base.y + perp.y * hw)
        lineTo(base.x - perp.x * hw, base.y - perp.y * hw)
        close()
    }
    drawPath(arrow, drawInk, style = Fill)
}

// — Escape animation: the snake slides along its exit path, then fades. —

/** Samples the polyline [pts] at position [s] (in points), linearly between points and
 *  continuing past the last one along [d]. */
private fun arcSample(pts: List<Offset>, s: Float, d: Direction, cell: Float): Offset {
    if (s <= 0f) return pts.first()
    val lastIdx = pts.size - 1
    // Past the end, the position keeps moving straight along d at one cell per unit of s.
    if (s >= lastIdx) return pts[lastIdx] + Offset(d.dCol.toFloat(), d.dRow.toFloat()) * ((s - lastIdx) * cell)
    // For example, s = 2.25 gives 75% of pts[2] plus 25% of pts[3].
    val i = floor(s).toInt(); val f = s - i
    return pts[i] + (pts[i + 1] - pts[i]) * f
}

private fun DrawScope.drawEscape(fx: EscapeFx, m: Metrics) {
    val p = fx.piece
    val d = p.direction
    val n = p.body.size
    // The body's own n points, then headDist + n + 2 cells beyond the head.
    val pts = ArrayList<Offset>(fx.travel.headDist + n + 3)
    p.body.asReversed().forEach { c -> pts.add(cellCenter(c.row, c.col, m.cell, m.ox, m.oy)) }   // tail…head
    var k = 1; while (k <= fx.travel.headDist + n + 2) {                                          // …beyond the head
        pts.add(cellCenter(p.head.row + d.dRow * k, p.head.col + d.dCol * k, m.cell, m.ox, m.oy)); k++
    }
    // Equal to the last index of pts minus (n - 1), so at t = 1 the head sample lands exactly on
    // the final point. For example, n = 3 and headDist = 2 give 10 points, sMax = 7 and a head
    // sample at index 9.
    val sMax = (fx.travel.headDist + n + 2).toFloat()
    val t = fx.progress.value
    val s = t * sMax
    val bodyPoints = ArrayList<Offset>(n)
    // Body point i sits i points ahead of the tail sample, so the piece follows its old body cells
    // and then the straight exit line without changing length.
    for (i in 0 until n) bodyPoints.add(arcSample(pts, s + i, d, m.cell))
    // Fully opaque until t = 0.72, then fades linearly to zero at 1; t = 0.86 gives alpha 0.5.
    val alpha = if (t < 0.72f) 1f else (1f - ((t - 0.72f) / 0.28f)).coerceIn(0f, 1f)
    drawSnakePoints(bodyPoints, d, m.cell, fx.color, alpha, 1f)
}

private fun DrawScope.drawBurst(fx: BurstFx, m: Metrics) {
    val t = fx.progress.value
    // Draws nothing at either end of the progress range.
    if (t <= 0f || t >= 1f) return
    val d = fx.direction
    // The origin is half a cell from the cell centre along the direction, which is the cell's edge
    // on that side.
    val center = cellCenter(fx.row, fx.col, m.cell, m.ox, m.oy) + Offset(d.dCol.toFloat(), d.dRow.toFloat()) * (m.cell * 0.50f)
    val fade = 1f - t
    fx.particles.forEach { p ->
        val dist = p.speed * t * m.cell
        val at = center + Offset(
            cos(p.angle) * dist,
            sin(p.angle) * dist,
        )
        // Each particle starts at 0.9 alpha and fades to zero, while its radius shrinks to 60% at
        // t = 1.
        drawCircle(color = p.color.copy(alpha = fade * 0.9f), radius = (p.size * m.cell) * (1f - t * 0.4f), center = at)
    }
}
