// Stand-in for kandy's lets-plot export (kandy is not served): draws a Plot's bar, line, point and pie layers with Java2D.
package org.jetbrains.kotlinx.kandy.letsplot.export

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import org.jetbrains.kotlinx.kandy.ir.Geom
import org.jetbrains.kotlinx.kandy.ir.Layer
import org.jetbrains.kotlinx.kandy.ir.Plot

private val PALETTE = listOf(
    Color(0x118ED8), Color(0xF39C12), Color(0x27AE60), Color(0xC0392B), Color(0x8E44AD),
    Color(0x16A085), Color(0xD35400), Color(0x2C3E50), Color(0xE84393), Color(0x7F8C8D),
)

fun Plot.toBufferedImage(): BufferedImage {
    val (width, height) = layout.size ?: (600 to 400)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.color = Color.WHITE
    g.fillRect(0, 0, width, height)
    val top = layout.title?.takeIf { it.isNotBlank() }?.let { title ->
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 16)
        g.color = Color.DARK_GRAY
        g.drawString(title, (width - g.fontMetrics.stringWidth(title)) / 2, 24)
        40
    } ?: 16
    val pies = layers.filter { it.geom == Geom.PIE }
    // When any pie layer is present, every other layer is left undrawn here, whereas kandy renders
    // all layers of a plot together.
    if (pies.isNotEmpty()) pies.forEach { drawPie(g, it, width, height, top) }
    else drawCartesian(g, layers, width, height, top)
    g.dispose()
    return image
}

private fun Plot.column(name: String?): List<Any?> = name?.let { data[it].toList() } ?: emptyList()

private fun Plot.numbers(name: String?): List<Double> = column(name).map { (it as? Number)?.toDouble() ?: 0.0 }

private fun Plot.drawCartesian(g: Graphics2D, layers: List<Layer>, width: Int, height: Int, top: Int) {
    val left = 70
    val right = width - 20
    val bottom = height - 50
    val categories = layers.flatMap { l -> column(l.x?.column).map { it.toString() } }.distinct()
    val allY = layers.flatMap { numbers(it.y?.column) }
    if (categories.isEmpty() || allY.isEmpty() || right <= left || bottom <= top) return
    // The value range always contains 0, so bars grow from the zero line.
    var lo = minOf(0.0, allY.min())
    var hi = maxOf(0.0, allY.max())
    if (hi == lo) hi = lo + 1.0
    val step = niceStep((hi - lo) / 5)
    lo = floor(lo / step) * step
    hi = ceil(hi / step) * step
    fun py(v: Double) = bottom - (v - lo) / (hi - lo) * (bottom - top)
    val band = (right - left).toDouble() / categories.size
    fun px(category: String) = left + band * (categories.indexOf(category) + 0.5)

    // Grid and tick labels of the value axis
    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 11)
    var tick = lo
    while (tick <= hi + step / 2) {
        val y = py(tick).toInt()
        g.color = Color(0xE6E6E6)
        g.drawLine(left, y, right, y)
        g.color = Color.DARK_GRAY
        val label = formatTick(tick)
        g.drawString(label, left - 6 - g.fontMetrics.stringWidth(label), y + 4)
        tick += step
    }
    g.color = Color.GRAY
    g.drawLine(left, top, left, bottom)
    g.drawLine(left, py(0.0).toInt(), right, py(0.0).toInt())
    categories.forEach { c ->
        val label = if (g.fontMetrics.stringWidth(c) > band) c.take(maxOf(1, (band / 7).toInt())) + "…" else c
        g.color = Color.DARK_GRAY
        g.drawString(label, (px(c) - g.fontMetrics.stringWidth(label) / 2).toInt(), bottom + 16)
    }

    layers.forEachIndexed { index, layer ->
        val xs = column(layer.x?.column).map { it.toString() }
        val ys = numbers(layer.y?.column)
        val color = PALETTE[index % PALETTE.size]
        g.color = color
        when (layer.geom) {
            Geom.BARS -> {
                val rows = xs.indices.groupBy { xs[it] }
                rows.forEach { (category, indices) ->
                    // Dodge splits the bar width among the rows of one category; identity overlaps them.
                    val slots = if (layer.position == "dodge") indices.size else 1
                    val barWidth = band * 0.7 / slots
                    indices.forEachIndexed { k, i ->
                        val x0 = px(category) - band * 0.35 + barWidth * (if (slots > 1) k else 0)
                        val y0 = py(maxOf(0.0, ys[i]))
                        val y1 = py(minOf(0.0, ys[i]))
                        g.fill(Rectangle2D.Double(x0, y0, barWidth, y1 - y0))
                    }
                }
            }
            Geom.LINE -> {
                val path = Path2D.Double()
                xs.indices.sortedBy { categories.indexOf(xs[it]) }.forEachIndexed { k, i ->
                    if (k == 0) path.moveTo(px(xs[i]), py(ys[i])) else path.lineTo(px(xs[i]), py(ys[i]))
                }
                g.stroke = BasicStroke(2f)
                g.draw(path)
            }
            Geom.POINTS -> xs.indices.forEach { i ->
                g.fill(Ellipse2D.Double(px(xs[i]) - 4, py(ys[i]) - 4, 8.0, 8.0))
            }
            Geom.PIE -> Unit
        }
    }

    // Axis names: x below the labels, y rotated along the left edge.
    g.color = Color.DARK_GRAY
    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
    layers.firstNotNullOfOrNull { it.x?.let { m -> m.axisName ?: m.column } }?.let {
        g.drawString(it, (left + right - g.fontMetrics.stringWidth(it)) / 2, height - 12)
    }
    layers.firstNotNullOfOrNull { it.y?.let { m -> m.axisName ?: m.column } }?.let {
        val saved = g.transform
        g.rotate(-Math.PI / 2)
        g.drawString(it, -(top + bottom + g.fontMetrics.stringWidth(it)) / 2, 16)
        g.transform = saved
    }
}

private fun Plot.drawPie(g: Graphics2D, layer: Layer, width: Int, height: Int, top: Int) {
    val labels = column(layer.x?.column).map { it.toString() }
    // Negative values cannot form a slice and count as 0.
    val values = numbers(layer.slice?.column).map { it.coerceAtLeast(0.0) }
    val total = values.sum()
    val legendWidth = minOf(width / 3, 200)
    val diameter = minOf(width - legendWidth - 40, height - top - 20).toDouble()
    if (diameter <= 0) return
    val cx = 20.0
    val cy = top + (height - top - 20 - diameter) / 2
    var start = 90.0
    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 12)
    values.forEachIndexed { i, v ->
        val color = PALETTE[i % PALETTE.size]
        if (total > 0 && v > 0) {
            val extent = -v / total * 360.0
            g.color = color
            g.fill(Arc2D.Double(cx, cy, diameter, diameter, start, extent, Arc2D.PIE))
            g.color = Color.WHITE
            g.draw(Arc2D.Double(cx, cy, diameter, diameter, start, extent, Arc2D.PIE))
            start += extent
        }
        val ly = top + 10 + i * 20
        val lx = width - legendWidth
        g.color = color
        g.fillRect(lx, ly, 12, 12)
        g.color = Color.DARK_GRAY
        val share = if (total > 0) " (%.1f%%)".format(v / total * 100) else ""
        g.drawString(labels.getOrElse(i) { "" } + share, lx + 18, ly + 11)
    }
    layer.x?.axisName?.let { name ->
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 12)
        g.drawString(name, width - legendWidth, top)
    }
}

/** A step of 1, 2 or 5 times a power of ten, close to [raw]. */
private fun niceStep(raw: Double): Double {
    val magnitude = 10.0.pow(floor(log10(raw)))
    val fraction = raw / magnitude
    return magnitude * when {
        fraction <= 1.0 -> 1.0
        fraction <= 2.0 -> 2.0
        fraction <= 5.0 -> 5.0
        else -> 10.0
    }
}

private fun formatTick(v: Double): String =
    if (abs(v - Math.rint(v)) < 1e-9) Math.rint(v).toLong().toString() else "%.3g".format(v)
