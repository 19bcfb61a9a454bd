package io.apis.ai.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import io.apis.ai.model.ImageAttachment

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

import javax.imageio.ImageIO

import kotlin.math.ceil
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * Decodes attached [ImageAttachment]s into small Compose thumbnails on a background
 * dispatcher, with an LRU cache keyed by a hash of the base64 payload. Images are
 * downsampled during the `ImageIO` read (reader-side subsampling).
 */
internal object ThumbnailLoader {

    /** Default longest-edge cap for chat thumbnails. */
    const val DEFAULT_MAX_EDGE = 256

    private val log = LoggerFactory.getLogger("Apis.ThumbnailLoader")

    /** Maximum number of cached thumbnails. */
    private const val CACHE_LIMIT = 16

    /** Dedicated decode dispatcher with at most two parallel decodes. */
    private val decodeDispatcher = Dispatchers.IO.limitedParallelism(2)

    private val cacheLock = Any()
    /**
     * With access order on, get moves an entry to most-recent, and the map evicts the least
     * recently used once it holds more than 16.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(CACHE_LIMIT, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, ImageBitmap>): Boolean = size > CACHE_LIMIT
    }

    /** Number of decodes actually performed (cache misses). */
    private val decodeCounter = AtomicLong()

    /** Number of cache hits (no decode needed). */
    private val cacheHitCounter = AtomicLong()

    internal val decodeCount: Long get() = decodeCounter.get()
    internal val cacheHitCount: Long get() = cacheHitCounter.get()

    /**
     * Returns a thumbnail of [image] with its longest edge at most [maxEdge], or
     * `null` if the payload is not a readable image. Served from the LRU cache when
     * possible; otherwise decoded on the background dispatcher.
     */
    suspend fun thumbnail(image: ImageAttachment, maxEdge: Int = DEFAULT_MAX_EDGE): ImageBitmap? {
        // The cap is part of the key, so one image at two sizes occupies two entries.
        val key = cacheKey(image.base64, maxEdge)
        // Even the lookup is locked, because an access-ordered get reorders the map.
        synchronized(cacheLock) { cache[key] }?.let { hit ->
            cacheHitCounter.incrementAndGet()
            log.debug("Thumbnail-Cache-Hit (key={}, maxEdge={})", key, maxEdge)
            return hit
        }
        // Decoding leaves the caller's thread, and at most two decodes run at once across all
        // callers.
        return withContext(decodeDispatcher) {
            val started = System.nanoTime()
            val thread = Thread.currentThread().name
            log.debug("Thumbnail-Dekodierung gestartet auf Thread '{}' (key={}, maxEdge={})", thread, key, maxEdge)
            val decoded = try {
                decodeSampled(image.base64, maxEdge)
            } catch (e: Exception) {
                log.warn("Thumbnail-Dekodierung fehlgeschlagen (name={}): {}", image.name, e.message)
                null
            }
            // Counts every miss, including decodes that failed.
            decodeCounter.incrementAndGet()
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            if (decoded != null) {
                // Only successful decodes are cached, so an unreadable payload is retried on every
                // call.
                synchronized(cacheLock) { cache[key] = decoded }
                log.info(
                    "Thumbnail dekodiert: {}x{} in {} ms auf Thread '{}' (key={}, maxEdge={})",
                    decoded.width, decoded.height, elapsedMs, thread, key, maxEdge,
                )
            } else {
                log.warn("Thumbnail nicht dekodierbar in {} ms auf Thread '{}' (key={})", elapsedMs, thread, key)
            }
            decoded
        }
    }

    /** Decodes [base64] to an ImageBitmap with longest edge at most [maxEdge], downsampling during read. */
    internal fun decodeSampled(base64: String, maxEdge: Int): ImageBitmap? {
        // Malformed base64 throws here, and thumbnail catches it.
        val bytes = Base64.getDecoder().decode(base64)
        ByteArrayInputStream(bytes).use { input ->
            val stream = ImageIO.createImageInputStream(input) ?: return null
            stream.use {
                val readers = ImageIO.getImageReaders(it)
                if (!readers.hasNext()) return null
                val reader = readers.next()
                try {
                    reader.setInput(it)
                    // The size comes from the header, so the subsampling step is known before any
                    // pixels are decoded.
                    val w = reader.getWidth(0)
                    val h = reader.getHeight(0)
                    val subsample = subsampleStep(max(w, h), maxEdge)
                    // Subsampling keeps every n-th pixel on both axes, so the full-size image is
                    // never held in memory.
                    val img = if (subsample > 1) {
                        val param = reader.defaultReadParam.apply { setSourceSubsampling(subsample, subsample, 0, 0) }
                        reader.read(0, param)
                    } else {
                        reader.read(0)
                    }
                    return img?.toComposeImageBitmap()
                } finally {
                    reader.dispose()
                }
            }
        }
    }

    /**
     * Smallest power-of-two reader subsampling step that brings the decoded longest
     * edge down to at most [maxEdge].
     */
    internal fun subsampleStep(longest: Int, maxEdge: Int): Int {
        if (longest <= 0 || maxEdge <= 0 || longest <= maxEdge) return 1
        // For longest 4000 and maxEdge 256, raw is ceil(15.6) = 16 and the step is 16, giving 250.
        // For 600, raw is 3, which rounds up to step 4 and gives 150.
        val raw = ceil(longest.toDouble() / maxEdge).toInt().coerceAtLeast(1)
        var step = 1
        while (step < raw) step = step shl 1
        return step
    }

    /** Stable cache key: SHA-256 of the base64 payload plus the requested cap. */
    internal fun cacheKey(base64: String, maxEdge: Int): String {
        // The base64 text is hashed directly, so a cache hit needs no decoding.
        val digest = MessageDigest.getInstance("SHA-256").digest(base64.toByteArray(Charsets.UTF_8))
        // 16 hex characters keep the first 64 bits of the digest.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(16)
        return "$hex:$maxEdge"
    }

    /** Drops all cached thumbnails. */
    internal fun clearCache() {
        synchronized(cacheLock) { cache.clear() }
    }
}
