/*
 * Checks ScreenCapture on a live display and checks its crop step on its own. The first test
 * captures the whole screen and decodes the base64 image to confirm that its size equals the
 * listed screen. The second test feeds cropToScreen a synthetic desktop image and ScreenInfo
 * records to see when it cuts out one monitor.
 */
package io.apis.ai.tools

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ScreenCaptureTest {

    @Test
    fun `captures the Xvfb screen as a vision image`() {
        // single() fails unless exactly one screen is listed.
        val screen = ScreenCapture.listScreens().single()
        val shot = ScreenCapture.capture(null)
        assertEquals("Bildschirm 0 (${screen.width}x${screen.height})", shot.summary)
        assertEquals("Screenshot (${shot.summary})", shot.image.name)
        // JPEG and PNG are both accepted.
        assertTrue(shot.image.mimeType == "image/jpeg" || shot.image.mimeType == "image/png", shot.image.mimeType)
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(shot.image.base64)))
        assertEquals(screen.width to screen.height, image.width to image.height)
    }

    @Test
    fun `the desktop image is cut to one monitor only when the geometry fits`() {
        // Two monitors side by side, 100x50 at x=0 and 60x40 at x=100, make a 160x50 desktop.
        val screens = listOf(ScreenInfo(0, 0, 0, 100, 50, true), ScreenInfo(1, 100, 0, 60, 40, false))
        val desktop = BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB)
        val (cut, summary) = ScreenCapture.cropToScreen(desktop, screens, 1)
        assertEquals(Triple(60, 40, "Bildschirm 1 (60x40)"), Triple(cut.width, cut.height, summary))
        // With no index, the desktop image object itself comes back.
        assertSame(desktop, ScreenCapture.cropToScreen(desktop, screens, null).first)
        // A 120-pixel-wide image does not match the 160-pixel layout, so it is not cut and is
        // summarized as the desktop.
        val wrongSize = BufferedImage(120, 50, BufferedImage.TYPE_INT_RGB)
        assertEquals("Desktop (120x50)", ScreenCapture.cropToScreen(wrongSize, screens, 1).second)
    }
}
