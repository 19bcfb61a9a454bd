package io.apis.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.parser.resources.ResourcePolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Renders SVG source into a Compose [ImageBitmap] via jsvg. Rendering does not cache.
 */
object SvgRenderer {

    private val log: Logger = LoggerFactory.getLogger("Apis.SvgRenderer")

    private const val MAX_SOURCE_LENGTH = 1_000_000
    private const val MAX_PIXELS = 2_000_000
    private const val MAX_HEIGHT = 2048

    private val loaderContext: LoaderContext = LoaderContext.builder()
        .externalResourcePolicy(ResourcePolicy.DENY_EXTERNAL)
        .build()

    /** Runs at most one render at a time. */
    private val renderDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** Parses an SVG source into an [SVGDocument], or `null` if it is malformed / too large. */
    fun load(svgCode: String): SVGDocument? {
        // Oversized input is rejected before sanitize runs, so the regexes never scan more than
        // MAX_SOURCE_LENGTH characters.
        if (svgCode.length > MAX_SOURCE_LENGTH) return null
        return try {
            SVGLoader().load(
                ByteArrayInputStream(sanitize(svgCode).toByteArray(Charsets.UTF_8)),
                URI.create("file:///dummy.svg"),
                loaderContext
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Renders [svgCode] to an [ImageBitmap] whose width does not exceed [maxWidth], scaled down further to stay
     * within the height and pixel limits. Returns `null` on any parse or render failure.
     */
    fun renderToImageBitmap(svgCode: String, maxWidth: Int = 1024): ImageBitmap? {
        val document = load(svgCode) ?: return null
        return try {
            val docSize = document.size()
            // Zero or negative document sizes are treated as 1 to avoid dividing by zero.
            val docW = docSize.width.coerceAtLeast(1f).toDouble()
            val docH = docSize.height.coerceAtLeast(1f).toDouble()
            // Example: a 4000x1000 document with maxWidth 1024 gives 0.256, 2.048 and about 0.707,
            // so scale is 0.256 and the bitmap is 1024x256. The 1.0 cap means small documents are
            // never enlarged.
            val scale = minOf(
                1.0,
                maxWidth / docW,
                MAX_HEIGHT / docH,
                sqrt(MAX_PIXELS / (docW * docH))
            )
            val width = (docW * scale).roundToInt().coerceAtLeast(1)
            val height = (docH * scale).roundToInt().coerceAtLeast(1)

            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val g = image.createGraphics()
            // Draw the document at the reduced size so it fits the bitmap.
            g.scale(scale, scale)
            document.render(null, g)
            g.dispose()
            image.toComposeImageBitmap()
        } catch (e: Exception) {
            log.debug("SVG-Rendering fehlgeschlagen: {}", e.message)
            null
        }
    }

    /**
     * Renders on an `IO` thread with a [timeoutMs] deadline (parse + render combined).
     * Returns `null` on timeout or failure.
     */
    suspend fun renderAsync(svgCode: String, maxWidth: Int = 1024, timeoutMs: Long = 4_000): ImageBitmap? {
        // The render runs detached so that waiting for it can stop on time even while it is still running.
        val render = CoroutineScope(renderDispatcher).async { renderToImageBitmap(svgCode, maxWidth) }
        return try {
            // The timeout also covers time spent waiting for the single-thread dispatcher.
            withTimeout(timeoutMs) { render.await() }
        } catch (e: TimeoutCancellationException) {
            // Only timeouts need catching here, since renderToImageBitmap turns its own failures into
            // null.
            null
        } finally {
            // Drops the render if it has not started yet; it has no effect once it has finished.
            render.cancel()
        }
    }

    private val dashArrayAttr = Regex("stroke-dasharray\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
    /**
     * Group 1 keeps the property name and colon. The value ends at a semicolon, quote or closing
     * brace.
     */
    private val dashArrayStyle = Regex("(stroke-dasharray\\s*:\\s*)([^;\"'}]*)", RegexOption.IGNORE_CASE)

    /** Rescales `stroke-dasharray` values in attributes and style declarations. */
    internal fun sanitize(svg: String): String {
        var out = dashArrayAttr.replace(svg) { m ->
            val fixed = clampDashList(m.groupValues[1])
            // Unchanged matches are kept verbatim. Rewritten ones always use double quotes.
            if (fixed == m.groupValues[1]) m.value else """stroke-dasharray="$fixed""""
        }
        out = dashArrayStyle.replace(out) { m ->
            val fixed = clampDashList(m.groupValues[2])
            if (fixed == m.groupValues[2]) m.value else m.groupValues[1] + fixed
        }
        return out
    }

    private const val MIN_DASH_VALUE = 1.0

    /**
     * Rescales all dash values so the smallest non-zero magnitude becomes [MIN_DASH_VALUE] and joins them with spaces.
     * Lists without numbers, without non-zero values or whose smallest magnitude is already at least
     * [MIN_DASH_VALUE] are returned unchanged.
     */
    internal fun clampDashList(values: String): String {
        // Commas and spaces both separate values, and tokens that are not numbers are dropped.
        // Example: "0.5 0.25" has smallest 0.25, factor 4, and gives "2.0 1.0".
        val nums = values.split(',', ' ').filter { it.isNotBlank() }.mapNotNull { it.toDoubleOrNull() }
        if (nums.isEmpty()) return values
        // Zeros are ignored, so an all-zero list is returned unchanged.
        val smallest = nums.map(::abs).filter { it > 0.0 }.minOrNull() ?: return values
        if (smallest >= MIN_DASH_VALUE) return values
        val factor = MIN_DASH_VALUE / smallest
        return nums.joinToString(" ") { (it * factor).toString() }
    }
}
