package io.apis.ai.tools

import io.apis.ai.model.ImageAttachment
import io.apis.ai.util.ImageUtil
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ScreenCapture")

/**
 * Nimmt den Bildschirm auf, damit das Vision-Modell ihn "sehen" kann.
 *
 * In einer Wayland-Sitzung werden zuerst externe CLI-Werkzeuge probiert
 * (grim, spectacle, gnome-screenshot, import, scrot, maim), danach java.awt.Robot.
 * Sonst wird zuerst java.awt.Robot versucht und erst dann die CLI-Werkzeuge.
 */
object ScreenCapture {

	/**
	 * Listet die angeschlossenen Monitore (Index, Lage, Größe). Die Indizes gelten für [capture].
	 */
	fun listScreens(): List<ScreenInfo> {
		// Any failure, including Errors, yields an empty list. captureAwt then returns null
		// immediately.
		return try {
			val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
			val primary = ge.defaultScreenDevice
			ge.screenDevices.mapIndexed { i, dev ->
				val b = dev.defaultConfiguration.bounds
				ScreenInfo(i, b.x, b.y, b.width, b.height, primary = dev == primary)
			}
		} catch (t: Throwable) {
			log.warn("Bildschirme nicht auflistbar: {}", t.message)
			emptyList()
		}
	}

	/**
	 * @param screenIndex 0-basierter Monitorindex (siehe [listScreens]); `null` = der
	 * primäre Bildschirm bzw. bei CLI-Werkzeugen der gesamte Desktop.
	 */
	fun capture(screenIndex: Int?): CapturedScreen {
		val screens = listScreens()
		val onWayland = isWayland()

		if (onWayland) {
			// Wayland: CLI-Screenshoter zuerst, dann AWT als letzter Versuch.
			tryCaptureCli(screenIndex, screens)?.let { return it }
			captureAwt(screenIndex, screens)?.let { return it }
		} else {
			captureAwt(screenIndex, screens)?.let { return it }
			tryCaptureCli(screenIndex, screens)?.let { return it }
		}
		// Reached only when both strategies returned null. Throws IllegalStateException.
		error("Bildschirm konnte nicht aufgenommen werden (kein AWT-Zugriff und kein unterstütztes Screenshot-Werkzeug gefunden).")
	}

	private fun isWayland(): Boolean {
		val s = System.getenv("XDG_SESSION_TYPE")
		val w = System.getenv("WAYLAND_DISPLAY")
		// Either signal is enough. The session type is matched case-insensitively, and a non-blank
		// WAYLAND_DISPLAY also counts.
		return (s != null && s.equals("wayland", true)) || !w.isNullOrBlank()
	}

	/** AWT-Capture per java.awt.Robot für den gewählten, sonst den primären Bildschirm. */
	private fun captureAwt(screenIndex: Int?, screens: List<ScreenInfo>): CapturedScreen? {
		if (screens.isEmpty()) return null
		// A null or out-of-range index falls back to the primary screen, then to the first one.
		val target = (screenIndex?.let { screens.getOrNull(it) })
			?: screens.find { it.primary } ?: screens.first()

		return runCatching {
			val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
			// The device is looked up again by index. If it is gone, the bounds stored in
			// ScreenInfo are used.
			val dev = ge.screenDevices.getOrNull(target.index)
			val bounds = dev?.defaultConfiguration?.bounds
				?: Rectangle(target.x, target.y, target.width, target.height)
			val img = Robot().createScreenCapture(bounds)
			val (mime, b64) = ImageUtil.encodeForVision(img)
			val summary = "Bildschirm ${target.index} (${bounds.width}x${bounds.height})"
			CapturedScreen(ImageAttachment(mime, b64, "Screenshot ($summary)"), summary)
		}.onFailure { e ->
			log.warn("AWT-Screenshot fehlgeschlagen (Bildschirm {}): {}", target.index, e.message)
		}.getOrNull()
	}

	/**
	 * Externe Screenshot-Werkzeuge (grim, spectacle, gnome-screenshot, import, scrot, maim).
	 * Sie liefern meist das komplette Desktop-Bild – [cropToScreen] schneidet dann den
	 * geforderten Monitor heraus, sofern die Bildgröße zur Geometrie aus [listScreens] passt.
	 */
	private fun tryCaptureCli(screenIndex: Int?, screens: List<ScreenInfo>): CapturedScreen? {
		val tmp = try {
			Files.createTempFile("apis-screenshot", ".png")
		} catch (e: Exception) {
			// Without a temp file no tool can run, so the caller moves on.
			return null
		}
		try {
			// Je ein Kommando, das in eine bestimmte Datei schreibt.
			val commands: List<List<String>> = listOf(
				listOf("grim", tmp.toString()),
				listOf("spectacle", "-b", "-n", "-f", "-o", tmp.toString()),
				listOf("gnome-screenshot", "-f", tmp.toString()),
				listOf("import", "-window", "root", tmp.toString()),
				listOf("scrot", tmp.toString()),
				listOf("maim", tmp.toString()),
			)
			for (cmd in commands) {
				// Skips tools that are not found, exit non-zero, throw, or exceed the timeout.
				if (!runCommand(cmd)) continue
				val img = try {
					// ImageIO.read returns null for empty or unrecognised files. The elvis
					// operator treats that like a read error.
					ImageIO.read(tmp.toFile())
				} catch (e: Exception) {
					null
				} ?: continue
				val (cropped, summary) = cropToScreen(img, screens, screenIndex)
				val (mime, b64) = ImageUtil.encodeForVision(cropped)
				log.info("Screenshot via '{}': {}", cmd.first(), summary)
				return CapturedScreen(ImageAttachment(mime, b64, "Screenshot ($summary)"), summary)
			}
			return null
		} finally {
			try {
				// Runs on every exit path, including the early return. Deletion errors are
				// ignored.
				Files.deleteIfExists(tmp)
			} catch (e: Exception) {
			}
		}
	}

	/**
	 * Schneidet im Multi-Monitor-Fall aus dem Desktop-Bild den Monitor `[screenIndex]` aus.
	 * Das geschieht nur, wenn die Bildgröße der Gesamtfläche aller [screens] entspricht;
	 * die kleinsten x-/y-Werte dienen als Ursprung des Gesamtbildes.
	 */
	internal fun cropToScreen(
		image: BufferedImage,
		screens: List<ScreenInfo>,
		screenIndex: Int?
	): Pair<BufferedImage, String> {
		val full = "Desktop (${image.width}x${image.height})"
		if (screenIndex == null) return image to full
		val target = screens.getOrNull(screenIndex) ?: return image to full
		// Without an index, with an unknown index, or with a single monitor, the whole image is
		// returned uncropped.
		if (screens.size <= 1) return image to full

		val minX = screens.minOf { it.x }
		val minY = screens.minOf { it.y }
		// Example: screens (0,0,1920x1080) and (1920,0,2560x1440) give minX=0, totalW=4480,
		// totalH=1440. Screen 1 is then cut at x=1920, y=0.
		val totalW = screens.maxOf { it.x + it.width } - minX
		val totalH = screens.maxOf { it.y + it.height } - minY
		if (image.width != totalW || image.height != totalH) {
			// Auflösungen passen nicht zusammen – Crop wäre Quatsch
			return image to full
		}
		// getSubimage throws if the rectangle leaves the image. The whole image is returned
		// instead.
		return try {
			val x = target.x - minX
			val y = target.y - minY
			image.getSubimage(x, y, target.width, target.height) to
				"Bildschirm ${target.index} (${target.width}x${target.height})"
		} catch (e: Exception) {
			log.warn("Zuschnitt auf Bildschirm {} fehlgeschlagen: {}", target.index, e.message)
			image to full
		}
	}

	private fun runCommand(cmd: List<String>): Boolean {
		if (findExecutable(cmd.first()) == null) return false
		return try {
			val proc = ProcessBuilder(cmd).redirectErrorStream(true).start()
			// After 15 seconds the process is killed and counted as a failure.
			if (!proc.waitFor(15, TimeUnit.SECONDS)) {
				proc.destroyForcibly()
				return false
			}
			proc.exitValue() == 0
		} catch (e: Exception) {
			log.debug("Screenshot-Kommando {} fehlgeschlagen: {}", cmd.first(), e.message)
			false
		}
	}

	private fun findExecutable(name: String): String? {
		// Splits on ':' only, the Unix path separator.
		val pathDirs = System.getenv("PATH")?.split(":")?.filter { it.isNotBlank() } ?: emptyList()
		// typische Linux-Verzeichnisse
		val extraDirs = listOf(
			"${System.getProperty("user.home")}/.local/bin",
			"/usr/local/bin", "/usr/bin", "/bin"
		)
		// distinct() keeps PATH order first, so the extra directories are only a fallback.
		return (pathDirs + extraDirs).distinct().firstNotNullOfOrNull { dir ->
			val f = File(dir, name)
			f.takeIf { it.exists() && it.canExecute() }?.absolutePath
		}
	}
}
