package io.apis.ai.util

import io.apis.ai.model.ImageAttachment

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Downscales and encodes images before they are sent to a vision-capable model.
 * The longest edge is capped (default 1568 px) and the image re-encoded: PNG if
 * the image has alpha, JPEG (q~0.85) otherwise.
 */
internal object ImageUtil {

    /** Default longest-edge cap in pixels. */
    const val DEFAULT_MAX_EDGE = 1568

    /** File extensions recognized as images by [isImageFile]. */
    val imageExtensions = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")

    /**
     * Scales [image] down so its longest edge is at most [maxEdge] (never upscales),
     * then encodes it for vision. Returns the MIME type together with the base64-encoded
     * bytes: `image/png` when the image has an alpha channel, `image/jpeg` otherwise.
     */
    fun encodeForVision(
        image: BufferedImage,
        maxEdge: Int = DEFAULT_MAX_EDGE,
        jpegQuality: Float = 0.85f,
    ): Pair<String, String> {
        // The alpha check runs on the scaled image, which keeps alpha by drawing into
        // TYPE_INT_ARGB, so the PNG or JPEG choice follows the source image.
        val scaled = downscale(image, maxEdge)
        val out = ByteArrayOutputStream()
        return if (scaled.colorModel.hasAlpha()) {
            ImageIO.write(scaled, "png", out)
            "image/png" to Base64.getEncoder().encodeToString(out.toByteArray())
        } else {
            writeJpeg(scaled, out, jpegQuality)
            "image/jpeg" to Base64.getEncoder().encodeToString(out.toByteArray())
        }
    }

    /**
     * Loads [path] as an [ImageAttachment] (downscaled + encoded for vision), or
     * `null` if it is not a readable image.
     */
    fun loadImageFile(path: Path, maxEdge: Int = DEFAULT_MAX_EDGE): ImageAttachment? {
        return try {
            if (!Files.isRegularFile(path)) return null
            // ImageIO.read returns null when no installed reader recognizes the bytes, so unknown
            // formats yield null rather than an exception.
            val img = ImageIO.read(path.toFile()) ?: return null
            val (mime, base64) = encodeForVision(img, maxEdge)
            ImageAttachment(mimeType = mime, base64 = base64, name = path.fileName.toString())
        } catch (_: Exception) {
            null
        }
    }

    /** Whether [name]'s extension marks it as a supported image file. */
    fun isImageFile(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in imageExtensions

    /** Scales [image] so its longest edge is at most [maxEdge] (keeps aspect ratio). */
    fun downscale(image: BufferedImage, maxEdge: Int): BufferedImage {
        val w = image.width
        val h = image.height
        val longest = max(w, h)
        // Zero-size images, and images within the cap that use only 8-bit samples, are returned
        // as they are; other images within the cap are redrawn at their own size. Nothing is
        // ever upscaled.
        if (longest <= 0 || (longest <= maxEdge && image.sampleModel.sampleSize.all { it == 8 })) return image
        // For 4000x3000 with maxEdge 1568, scale is 0.392, giving 1568x1176.
        val scale = if (longest <= maxEdge) 1.0 else maxEdge.toDouble() / longest
        // The floor of 1 keeps a thin edge from rounding to zero: 10000x2 becomes 1568x1.
        val nw = (w * scale).roundToInt().coerceAtLeast(1)
        val nh = (h * scale).roundToInt().coerceAtLeast(1)
        // Redrawing into a plain INT RGB or ARGB buffer also normalizes indexed or custom image
        // types before encoding.
        val type = if (image.colorModel.hasAlpha()) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val scaledImg = BufferedImage(nw, nh, type)
        val g = scaledImg.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(image, 0, 0, nw, nh, null)
        } finally {
            // Disposed in finally so the graphics context is released even when drawing throws.
            g.dispose()
        }
        return scaledImg
    }

    /** Writes [image] to [out] as JPEG at [quality]. */
    private fun writeJpeg(image: BufferedImage, out: ByteArrayOutputStream, quality: Float) {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val stream = ImageIO.createImageOutputStream(out)
            ?: throw IllegalStateException("Could not create JPEG output stream")
        try {
            writer.output = stream
            val param = writer.defaultWriteParam
            // Writers that cannot compress keep their default parameters, and quality is ignored.
            if (param.canWriteCompressed()) {
                param.compressionMode = ImageWriteParam.MODE_EXPLICIT
                // The clamp keeps quality within 0.1 to 1.0: 0.85 passes unchanged, 0 becomes 0.1
                // and 1.5 becomes 1.0.
                param.compressionQuality = quality.coerceIn(0.1f, 1.0f)
            }
            writer.write(null, IIOImage(image, null, null), param)
        } finally {
            // Closing the stream flushes buffered bytes into out, which the caller reads right
            // after this returns.
            stream.close()
            writer.dispose()
        }
    }
}
