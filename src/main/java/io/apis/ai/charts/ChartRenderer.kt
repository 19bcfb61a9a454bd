/*
 * Turns paired category labels and numeric values into a chart image and returns it as
 * Base64-encoded PNG text. The public render method validates the lists and picks one of four
 * private builders by the type string. Each builder wraps the lists in a two-column data frame and
 * returns a Kandy plot. render then rasterizes that plot and encodes it. No state is kept between
 * calls.
 */
package io.apis.ai.charts

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.jetbrains.kotlinx.dataframe.api.toDataFrame
import org.jetbrains.kotlinx.kandy.dsl.plot
import org.jetbrains.kotlinx.kandy.ir.Plot
import org.jetbrains.kotlinx.kandy.letsplot.export.toBufferedImage
import org.jetbrains.kotlinx.kandy.letsplot.feature.Position
import org.jetbrains.kotlinx.kandy.letsplot.feature.layout
import org.jetbrains.kotlinx.kandy.letsplot.feature.position
import org.jetbrains.kotlinx.kandy.letsplot.layers.bars
import org.jetbrains.kotlinx.kandy.letsplot.layers.line
import org.jetbrains.kotlinx.kandy.letsplot.layers.pie
import org.jetbrains.kotlinx.kandy.letsplot.layers.points

object ChartRenderer {

    /**
     * Width and height are read from the rendered image, not copied from the request, so they show
     * the size actually produced.
     */
    data class ChartResult(
        val pngBase64: String,
        val width: Int,
        val height: Int,
        val summary: String
    )

    /**
     * Rendert einen Chart.
     * @param type bar, line, scatter, pie
     */
    fun render(
        type: String,
        title: String?,
        xValues: List<String>,
        yValues: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int = 800,
        height: Int = 500
    ): ChartResult {
        /**
         * Empty input fails here with IllegalArgumentException, before any plot is built.
         */
        require(xValues.isNotEmpty() && yValues.isNotEmpty()) {
            "x und y müssen mindestens einen Wert enthalten"
        }
        /**
         * Values are paired by index, so the counts must match; x=3 and y=2 fails with a message
         * naming both counts.
         */
        require(xValues.size == yValues.size) {
            "x und y müssen gleich viele Werte haben (x=${xValues.size}, y=${yValues.size})"
        }

        /**
         * The match is exact and case-sensitive, so "Bar" falls to the else branch and throws.
         */
        val plot = when (type) {
            "bar" -> barChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "line" -> lineChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "scatter" -> scatterChart(title, xValues, yValues, xLabel, yLabel, width, height)
            "pie" -> pieChart(title, xValues, yValues, xLabel, yLabel, width, height)
            else -> throw IllegalArgumentException(
                "Unbekannter Chart-Typ '$type' (gültig: bar, line, scatter, pie)"
            )
        }

        /**
         * The plot is rasterized here, using the size set in its layout.
         */
        val image = plot.toBufferedImage()

        /**
         * The summary counts xValues only, which is safe because both lists were checked to be the
         * same length.
         */
        return ChartResult(
            pngBase64 = encodePng(image),
            width = image.width,
            height = image.height,
            summary = "Chart '$type' mit ${xValues.size} Datenpunkten erstellt."
        )
    }

    // === PNG ===

    private fun encodePng(image: BufferedImage): String {
        val outputStream = ByteArrayOutputStream()
        // Writes the PNG bytes into an in-memory buffer, which is then encoded with the standard
        // Base64 alphabet.
        ImageIO.write(image, "png", outputStream)
        return Base64.getEncoder().encodeToString(outputStream.toByteArray()).trim()
    }

    // === Chart-Typen ===

    private fun barChart(
        title: String?,
        x: List<String>,
        y: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int,
        height: Int
    ): Plot {
        // The map keys become the column names that x("x") and y("y") refer to below, so renaming
        // one means renaming the other.
        val df = mapOf("x" to x, "y" to y).toDataFrame()
        return df.plot {
            layout {
                // A null title becomes an empty string, so the layout always gets a value.
                this.title = title ?: ""
                this.size = width to height
            }
            bars {
                // Dodge places bars that share an x value side by side instead of stacking them
                // over each other.
                position = Position.dodge()
                x("x") {
                    // When no label is given, the axis is named after its column.
                    axis.name = xLabel ?: "x"
                }
                y("y") {
                    axis.name = yLabel ?: "y"
                }
            }
        }
    }

    private fun lineChart(
        title: String?,
        x: List<String>,
        y: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int,
        height: Int
    ): Plot {
        val df = mapOf("x" to x, "y" to y).toDataFrame()
        return df.plot {
            layout {
                this.title = title ?: ""
                this.size = width to height
            }
            // The points are joined by a line in data-frame order, that is, the order of the input
            // lists.
            line {
                x("x") { axis.name = xLabel ?: "x" }
                y("y") { axis.name = yLabel ?: "y" }
            }
        }
    }

    private fun scatterChart(
        title: String?,
        x: List<String>,
        y: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int,
        height: Int
    ): Plot {
        val df = mapOf("x" to x, "y" to y).toDataFrame()
        return df.plot {
            layout {
                this.title = title ?: ""
                this.size = width to height
            }
            // Draws each pair as an unconnected point; repeated x labels give points on the same x
            // position.
            points {
                x("x") { axis.name = xLabel ?: "x" }
                y("y") { axis.name = yLabel ?: "y" }
            }
        }
    }

    private fun pieChart(
        title: String?,
        x: List<String>,
        y: List<Double>,
        xLabel: String?,
        yLabel: String?,
        width: Int,
        height: Int
    ): Plot {
        val df = mapOf("x" to x, "y" to y).toDataFrame()
        return df.plot {
            layout {
                this.title = title ?: ""
                this.size = width to height
            }
            pie {
                x("x") { axis.name = xLabel ?: "x" }
                // Slice sizes come from the y column, and the x column tells the slices apart.
                slice("y")
            }
        }
    }
}
