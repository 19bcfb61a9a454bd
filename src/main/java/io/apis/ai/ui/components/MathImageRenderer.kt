package io.apis.ai.ui.components

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/**
 * Renders a LaTeX math expression to a [BufferedImage] by laying it out with
 * AWT [FontMetrics] and drawing it with Java2D.
 *
 * The parse ([LatexMath]) produces a [MathNode] tree; we then **lay out** that
 * tree bottom-up. Every box knows its width/height and how far its baseline
 * sits from the **top** (`b`). That baseline is what lets super/subscripts be
 * placed relative to the base's baseline instead of being top-aligned.
 * Rendering walks the laid-out tree back down, drawing each atom at its final
 * coordinates.
 *
 * Any parse/layout error is swallowed and `null` is returned.
 */
object MathImageRenderer {

    /** Graphics2D used solely to run [FontMetrics] queries during layout. */
    private val metricsGraphics: Graphics2D =
        BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()

    /**
     * Render [latex] to an image, or null on failure (unsupported command,
     * empty/malformed input, …). [fontPx] is the pixel size of the math text;
     * [argb] is the ink color. The image background is transparent.
     */
    fun render(latex: String, fontPx: Float, argb: Int): BufferedImage? {
        val node = runCatching { LatexMath.parse(latex) }.getOrNull() ?: return null
        // Font sizes are integers, so fontPx is truncated and floored at 6.
        val font = Font("Serif", Font.PLAIN, fontPx.toInt().coerceAtLeast(6))
        val laid = runCatching { layoutMath(node, font) }.getOrNull() ?: return null
        // A zero-size box, such as an empty sequence, returns null because BufferedImage needs
        // positive dimensions.
        if (laid.w <= 0.0 || laid.h <= 0.0) return null

        // Padding is 20% of fontPx but never under 2. At fontPx 24, pad = 4 and the image is
        // laid.w + 8 wide.
        val pad = (fontPx * 0.2f).toInt().coerceAtLeast(2)
        val w = (laid.w + pad * 2).toInt().coerceAtLeast(1)
        val h = (laid.h + pad * 2).toInt().coerceAtLeast(1)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // Passing true keeps the alpha byte of argb.
        g.color = Color(argb, true)
        draw(g, laid, pad.toDouble(), pad.toDouble())
        g.dispose()
        return img
    }

    private fun fontMetrics(font: Font): FontMetrics = metricsGraphics.getFontMetrics(font)

    // ─── Layout ────────────────────────────────────────────────────────────────

    private fun layoutMath(node: MathNode, font: Font): Laid = when (node) {
        is MathNode.Sym -> layoutText(node.text, font)
        is MathNode.Seq -> layoutRow(node.items.map { layoutMath(it, font) })
        is MathNode.Script -> layoutScript(node, font)
        is MathNode.Frac -> layoutFrac(node, font)
        is MathNode.Sqrt -> layoutSqrt(node, font)
        is MathNode.Delim -> layoutRow(listOf(
            layoutText(node.open, font),
            layoutMath(node.body, font),
            layoutText(node.close, font),
        ))
    }

    private fun layoutText(text: String, font: Font): Laid {
        val fm = fontMetrics(font)
        // Empty text has no width but still takes a full line of ascent plus descent.
        val w = if (text.isEmpty()) 0.0 else fm.stringWidth(text).toDouble()
        val h = (fm.ascent + fm.descent).toDouble()
        return LText(text, font, w, h, fm.ascent.toDouble())
    }

    private fun layoutRow(children: List<Laid>): Laid {
        var x = 0.0
        var above = 0.0
        var below = 0.0
        val items = ArrayList<Pair<Laid, Double>>(children.size)
        for (c in children) {
            items += c to x
            x += c.w
            // The row's baseline is the tallest ascent among children, and its height adds the
            // deepest descent, so mixed-size children still fit.
            above = maxOf(above, c.b)
            below = maxOf(below, c.h - c.b)
        }
        // An empty row yields w = h = b = 0, which render rejects.
        return LRow(items, x, above + below, above)
    }

    private fun layoutScript(node: MathNode.Script, font: Font): Laid {
        val base = layoutMath(node.base, font)
        // Scripts use 72% of the base size, so a 20px base gives 14.4px scripts.
        val scriptFont = font.deriveFont(font.size2D * 0.72f)
        val sup = node.sup?.let { layoutMath(it, scriptFont) }
        val sub = node.sub?.let { layoutMath(it, scriptFont) }

        val scriptX = base.w + font.size2D * 0.05
        // Push the exponent up from the base's baseline, and the subscript down.
        val raise = font.size2D * 0.42
        val drop = font.size2D * 0.14

        // Vertical extents of the whole box, in base-frame coordinates.
        val supTop = sup?.let { base.b - raise - it.b } ?: 0.0
        // Places the subscript's baseline drop pixels below the base's baseline, measured from the
        // base's top.
        val subTop = sub?.let { base.b + drop - it.b } ?: 0.0
        // top is negative only when the superscript rises above the base's top. For example, at
        // 20px with base.b = 16 and sup.b = 11, supTop = 16 - 8.4 - 11 = -3.4, so every part is
        // shifted down 3.4.
        val top = minOf(0.0, supTop)
        val bottom = maxOf(base.h, sub?.let { subTop + it.h } ?: 0.0)

        // Shift everything down so the topmost ink starts at the top edge.
        val shift = -top
        val height = bottom - top
        val width = maxOf(base.w, scriptX + maxOf(sup?.w ?: 0.0, sub?.w ?: 0.0))
        return LScript(
            base, baseY = shift,
            sup, supX = scriptX, supY = supTop + shift,
            sub, subX = scriptX, subY = subTop + shift,
            width, height, b = base.b + shift,
        )
    }

    private fun layoutFrac(node: MathNode.Frac, font: Font): Laid {
        val scriptFont = font.deriveFont(font.size2D * 0.85f)
        val num = layoutMath(node.num, scriptFont)
        val den = layoutMath(node.den, scriptFont)

        val contentW = maxOf(num.w, den.w)
        val pad = font.size2D * 0.14
        val gap = font.size2D * 0.16
        // The bar is at least 1px thick. At 20px it is 1.1.
        val barThickness = maxOf(1.0, font.size2D * 0.055)

        val numY = 0.0
        val barY = num.h + gap
        val denY = barY + barThickness + gap

        // The baseline sits at the middle of the bar, which centres the fraction on the
        // surrounding row's baseline.
        return LFrac(
            num, numX = pad + (contentW - num.w) / 2, numY = numY,
            den, denX = pad + (contentW - den.w) / 2, denY = denY,
            barX = pad, barY = barY, barW = contentW, barThickness = barThickness,
            w = contentW + pad * 2,
            h = denY + den.h,
            b = barY + barThickness / 2,
        )
    }

    private fun layoutSqrt(node: MathNode.Sqrt, font: Font): Laid {
        val radical = layoutText("√", font)
        val body = layoutMath(node.body, font)
        val index = node.index?.let { layoutMath(it, font.deriveFont(font.size2D * 0.6f)) }

        val overlineThickness = maxOf(1.0, font.size2D * 0.05)
        val gap = font.size2D * 0.05
        val indexW = index?.w ?: 0.0
        val bodyX = indexW + radical.w + gap

        // Overline runs along the radicand's top; the radical shares its baseline.
        val radicalY = body.b - radical.b
        // The index's top sits 55% of its height above the radical's top.
        val indexY = radicalY - (index?.h ?: 0.0) * 0.55

        // Include 0 so the radicand's top is never above the box. indexY counts only when an index
        // exists.
        val top = minOf(0.0, radicalY, if (index != null) indexY else 0.0)
        val bottom = maxOf(body.h, radicalY + radical.h)
        val shift = -top
        return LSqrt(
            radical, radicalY = radicalY + shift,
            body, bodyX = bodyX, bodyY = shift,
            overlineX = bodyX, overlineY = shift, overlineW = body.w,
            overlineThickness = overlineThickness,
            index, indexX = 0.0, indexY = indexY + shift,
            w = bodyX + body.w,
            h = bottom - top,
            b = body.b + shift,
        )
    }

    // ─── Drawing ───────────────────────────────────────────────────────────────

    /** Draw a laid-out box with its top-left corner at ([x], [y]). */
    private fun draw(g: Graphics2D, laid: Laid, x: Double, y: Double) {
        when (laid) {
            is LText -> if (laid.text.isNotEmpty()) {
                g.font = laid.font
                // drawString's y is the baseline — sit it `b` below the top.
                g.drawString(laid.text, x.toFloat(), (y + laid.b).toFloat())
            }
            is LRow -> for ((child, cx) in laid.items) draw(g, child, x + cx, y + laid.b - child.b)
            is LScript -> {
                draw(g, laid.base, x, y + laid.baseY)
                laid.sup?.let { draw(g, it, x + laid.supX, y + laid.supY) }
                laid.sub?.let { draw(g, it, x + laid.subX, y + laid.subY) }
            }
            is LFrac -> {
                draw(g, laid.num, x + laid.numX, y + laid.numY)
                draw(g, laid.den, x + laid.denX, y + laid.denY)
                // Sizes are truncated to whole pixels. Clamping to 1 keeps a very narrow or thin
                // bar visible.
                g.fillRect(
                    (x + laid.barX).toInt(), (y + laid.barY).toInt(),
                    laid.barW.toInt().coerceAtLeast(1), laid.barThickness.toInt().coerceAtLeast(1),
                )
            }
            is LSqrt -> {
                draw(g, laid.radical, x + (laid.index?.w ?: 0.0), y + laid.radicalY)
                draw(g, laid.body, x + laid.bodyX, y + laid.bodyY)
                // This stroke stays set on g for everything drawn after it.
                g.stroke = BasicStroke(laid.overlineThickness.toFloat())
                val ly = (y + laid.overlineY).toFloat()
                g.drawLine(
                    (x + laid.overlineX).toInt(), ly.toInt(),
                    (x + laid.overlineX + laid.overlineW).toInt(), ly.toInt(),
                )
                // indexX is 0, so the index occupies the space reserved before the radical.
                laid.index?.let { draw(g, it, x + laid.indexX, y + laid.indexY) }
            }
        }
    }
}
