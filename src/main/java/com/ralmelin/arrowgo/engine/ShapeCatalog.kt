package com.ralmelin.arrowgo.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/** The shapes levels are played on, grouped into families; a chapter plays one family. */
object ShapeCatalog {

    class Family(val label: String, val shapes: List<ShapeSpec>)

    /** Never fails to build, so [BlobShape] falls back to it. */
    val disc: ShapeSpec = ImplicitShape("Disc", 1f) { x, y -> x * x + y * y <= 1f }

    val families: List<Family> = listOf(
        Family("Simple Shapes", listOf(
            disc,
            ImplicitShape("Diamond", 1.2f) { x, y -> abs(x) + abs(y) <= 1f },
            // The classic heart curve (x² + y² - 1)³ <= x²y³, scaled and centred.
            ImplicitShape("Heart", 0.9f) { x, y ->
                val hx = x * 1.15f; val hy = y * 1.15f + 0.12f
                val q = hx * hx + hy * hy - 1f
                q * q * q <= hx * hx * hy * hy * hy
            },
            ImplicitShape("Cross", 1f) { x, y -> abs(x) <= 0.36f || abs(y) <= 0.36f },
        )),
        Family("Night Sky", listOf(
            // Five points: the radius falls linearly from 1 at a tip to 0.45 between two tips.
            ImplicitShape("Star", 1f) { x, y ->
                val arm = (2 * PI / 5).toFloat()
                val a = ((atan2(x, y) % arm) + arm) % arm
                sqrt(x * x + y * y) <= 1f - 0.55f * (1f - abs(a / arm * 2f - 1f))
            },
            ImplicitShape("Moon", 1f) { x, y ->
                x * x + y * y <= 1f && (x - 0.45f) * (x - 0.45f) + (y - 0.2f) * (y - 0.2f) > 0.6f
            },
            ImplicitShape("Ring", 1f) { x, y -> (x * x + y * y).let { it <= 1f && it >= 0.3f } },
        )),
        Family("Pixel Pals", listOf(
            BitmapShape("House", arrayOf(
                ".....##.....",
                "....####....",
                "...######...",
                "..########..",
                ".##########.",
                "############",
                ".##########.",
                ".##..######.",
                ".##..##..##.",
                ".##########.",
                ".####..####.",
                ".####..####.",
            )),
            BitmapShape("Cat", arrayOf(
                "#..........#",
                "##........##",
                "###......###",
                "############",
                "############",
                "##..####..##",
                "############",
                "#####..#####",
                ".##########.",
                "..########..",
                "....####....",
            )),
            BitmapShape("Fish", arrayOf(
                ".....#####.....#",
                "...#########..##",
                "..###########.##",
                ".#.#############",
                "################",
                ".###############",
                "..###########.##",
                "...#########..##",
                ".....#####.....#",
            )),
        )),
        Family("Wild Blobs", listOf(BlobShape())),
    )

    /** Journey and Expert level [n] (1-based) takes a shape from its chapter's family. */
    fun forLevel(n: Int): ShapeSpec {
        val shapes = familyForChapter((n - 1) / 20).shapes
        return shapes[(n - 1) % shapes.size]
    }

    /** Chapters past the last family start over from the first. */
    fun familyForChapter(chapter: Int): Family = families[chapter % families.size]
}
