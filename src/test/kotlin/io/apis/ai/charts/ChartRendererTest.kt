/*
 * Checks ChartRenderer.render in two ways. For each of the four type names, the Base64 PNG must
 * decode to the requested size, the summary must count the three data points, and the image must
 * show palette colours. Unknown types, empty data and mismatched lists must throw
 * IllegalArgumentException.
 */
package io.apis.ai.charts

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ChartRendererTest {

    @Test
    fun `every chart type renders a PNG of the requested size with drawn content`() {
        for (type in listOf("bar", "line", "scatter", "pie")) {
            val result = ChartRenderer.render(type, "Umsatz", listOf("Q1", "Q2", "Q3"), listOf(3.0, 5.0, 2.0), "Quartal", "Mio", 640, 400)
            val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(result.pngBase64)))
            // The size is checked twice: once on the decoded image and once on the width and
            // height that the result itself reports.
            assertEquals(640 to 400, image.width to image.height, type)
            assertEquals(640 to 400, result.width to result.height, type)
            assertEquals("Chart '$type' mit 3 Datenpunkten erstellt.", result.summary)
            // Palette colours (not grey text or white background) prove the data was drawn.
            val colored = (0 until image.width step 2).sumOf { x ->
                (0 until image.height step 2).count { y ->
                    val rgb = image.getRGB(x, y)
                    val r = rgb shr 16 and 0xff; val g = rgb shr 8 and 0xff; val b = rgb and 0xff
                    // A pixel counts as coloured when its channel spread exceeds 60. White or grey
                    // gives about 0, for example (200,200,200) gives 0, while (30,120,220) gives
                    // 190. Stepping by 2 on both axes samples a quarter of the pixels.
                    maxOf(r, g, b) - minOf(r, g, b) > 60
                }
            }
            assertTrue(colored > 20, "$type: only $colored coloured pixels")
        }
    }

    @Test
    fun `unknown type, empty and unequal inputs are rejected`() {
        // Type names are matched case sensitively here, so "Bar" fails while "bar" passes above.
        // The next two cases are empty lists, then two labels against one value. Width and height
        // are left out, so render must have defaults for them.
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("Bar", null, listOf("a"), listOf(1.0), null, null) }
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("bar", null, emptyList(), emptyList(), null, null) }
        assertFailsWith<IllegalArgumentException> { ChartRenderer.render("bar", null, listOf("a", "b"), listOf(1.0), null, null) }
    }
}
