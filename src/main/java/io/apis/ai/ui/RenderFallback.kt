/*
 * Watches whether a window's Skia layer ever renders, and switches it to software rendering if it
 * does not. Both entry points find the first SkiaLayer in the component tree. They wrap its render
 * delegate at most once in a counting delegate, so onFirstFrame and install share one frame
 * counter. First-frame hooks run once, from the first onRender call, so they must be added before
 * that frame. install starts at most one daemon watchdog per delegate. The watchdog sleeps for the
 * timeout and, if no frame has arrived, switches the render API on the event thread, requests a
 * redraw and calls onFallback.
 */
package io.apis.ai.ui

import java.awt.Component
import java.awt.Window
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.SkiaLayer
import org.jetbrains.skiko.SkikoRenderDelegate
import org.slf4j.LoggerFactory

/**
 * Erkennt GPU-Render-Fehler und wechselt das Rendering auf Software,
 * damit die App sichtbar bleibt.
 *
 * Strategie: zählt die ausgelieferten Skia-Frames. Bleibt nach
 * [FRAME_TIMEOUT_MS] kein Bild, schaltet ein Watchdog den [SkiaLayer]
 * auf [GraphicsApi.SOFTWARE_FAST].
 */
object RenderFallback {
    private const val FRAME_TIMEOUT_MS = 4000L
    private val log = LoggerFactory.getLogger("Apis.RenderFallback")

    /** Registriert einen Hook, der beim ersten gerenderten Skia-Frame feuert. */
    fun onFirstFrame(window: Window, onFirstFrame: () -> Unit): Boolean {
        val layer = findSkiaLayer(window) ?: return false
        val delegate = frameCountingDelegate(layer) ?: return false
        delegate.addFirstFrameHook(onFirstFrame)
        return true
    }

    /**
     * Aktiviert den Fallback für das Fenster. Erwartet, dass ein [SkiaLayer] im
     * Fenster-Baum existiert. Gibt `false` zurück, wenn kein [SkiaLayer] oder
     * Render-Delegate gefunden wurde.
     */
    fun install(window: Window, onFallback: () -> Unit): Boolean {
        val layer = findSkiaLayer(window) ?: return false
        val delegate = frameCountingDelegate(layer) ?: return false
        // A second install on the same layer returns true but starts no watchdog, so its
        // onFallback is never called.
        if (!delegate.startWatchdog()) return true

        log.info("GPU-Render-Watchdog aktiv (Software-Fallback nach {} ms ohne Bild)", FRAME_TIMEOUT_MS)
        Thread({
            // An interrupt ends the watchdog without switching the renderer.
            try { Thread.sleep(FRAME_TIMEOUT_MS) } catch (_: InterruptedException) { return@Thread }
            // The frame count is checked only once. Any frame before the timeout means the GPU
            // renderer is kept.
            if (delegate.frames.get() > 0) {
                return@Thread
            }
            log.warn("GPU-Renderer hat innerhalb von {} ms kein Bild geliefert; wechsle auf Software-Rendering", FRAME_TIMEOUT_MS)
            // The layer is changed on the event thread. A failing onFallback is logged and does
            // not undo the switch.
            SwingUtilities.invokeLater {
                layer.renderApi = GraphicsApi.SOFTWARE_FAST
                layer.needRedraw()
                runCatching { onFallback() }.onFailure {
                    log.warn("Benachrichtigung über Render-Fallback fehlgeschlagen: {}", it.message)
                }
            }
        }, "Apis-RenderWatchdog").apply { isDaemon = true }.start()
        return true
    }

    /** Liefert den Frame-zählenden Delegate des Layers und legt ihn bei Bedarf als Wrapper an. */
    private fun frameCountingDelegate(layer: SkiaLayer): FrameCountingDelegate? {
        // The wrapper replaces the layer's delegate. A later call finds the wrapper and reuses it,
        // so frames are not counted twice.
        val wrapped = layer.renderDelegate ?: return null
        return when (wrapped) {
            is FrameCountingDelegate -> wrapped
            else -> FrameCountingDelegate(wrapped).also { layer.renderDelegate = it }
        }
    }

    private class FrameCountingDelegate(
        private val delegate: SkikoRenderDelegate,
    ) : SkikoRenderDelegate {
        val frames = AtomicInteger(0)
        private val firstFrameHooks = CopyOnWriteArrayList<() -> Unit>()
        private val watchdogStarted = AtomicBoolean(false)

        fun addFirstFrameHook(hook: () -> Unit) {
            firstFrameHooks.add(hook)
        }

        /**
         * Returns true only for the first caller.
         */
        fun startWatchdog(): Boolean = watchdogStarted.compareAndSet(false, true)

        override fun onRender(canvas: org.jetbrains.skia.Canvas, width: Int, height: Int, nanoTime: Long) {
            delegate.onRender(canvas, width, height, nanoTime)
            // incrementAndGet equals 1 exactly once, even with concurrent render calls. The
            // wrapped delegate draws first, so hooks run after the first frame has been rendered.
            // Hooks are copied and cleared, and a failing hook is logged while the others still
            // run.
            if (frames.incrementAndGet() == 1) {
                val hooks = firstFrameHooks.toList()
                firstFrameHooks.clear()
                for (hook in hooks) {
                    runCatching { hook() }.onFailure {
                        log.warn("Hook für das erste Bild fehlgeschlagen: {}", it.message)
                    }
                }
            }
        }
    }

    /**
     * Searches depth-first in component order and stops at the first match, using a non-local
     * return out of forEach.
     */
    private fun findSkiaLayer(component: Component): SkiaLayer? {
        if (component is SkiaLayer) return component
        if (component is java.awt.Container) {
            component.components.forEach { child ->
                findSkiaLayer(child)?.let { return it }
            }
        }
        return null
    }
}
