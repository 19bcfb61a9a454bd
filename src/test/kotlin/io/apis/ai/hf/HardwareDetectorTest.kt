/*
 * Checks that HardwareDetector reads RAM and CPU from the Linux /proc files, comparing its profile
 * with values parsed here from those files, and checks the German number format used by
 * formatBytes.
 */
package io.apis.ai.hf

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HardwareDetectorTest {
    @Test
    fun `ram and cpu name come from proc`() {
        val profile = HardwareDetector.current(forceRefresh = true)

        // MemTotal is given in kibibytes, for example 16303220 kB, so the value times 1024 must
        // equal ramTotalBytes.
        val memTotalKib = File("/proc/meminfo").readLines().first { it.startsWith("MemTotal:") }
            .substringAfter(':').trim().substringBefore(' ').toLong()
        assertEquals(memTotalKib * 1024, profile.ramTotalBytes)
        assertTrue(profile.ramFreeBytes in 1..profile.ramTotalBytes)

        val cpuLine = File("/proc/cpuinfo").readLines().firstOrNull { it.startsWith("model name") || it.startsWith("Model") }
        // Without a usable model name or Model line, the name falls back to the JVM's os.arch.
        val expectedCpu = cpuLine?.substringAfter(':')?.trim()?.takeIf { it.isNotBlank() } ?: "CPU (${System.getProperty("os.arch")})"
        assertEquals(expectedCpu, profile.cpuName)
        assertEquals(Runtime.getRuntime().availableProcessors(), profile.cpuCores)
    }

    @Test
    fun `sizes print in German notation`() {
        assertEquals("800 MB", formatBytes(HardwareProfile.VRAM_RESERVE_BYTES))
        // 1_610_612_736 is 1.5 times 1024 cubed and prints with a decimal comma; a negative size
        // prints as 0 GB.
        assertEquals("1,5 GB", formatBytes(1_610_612_736L))
        assertEquals("0 GB", formatBytes(-1))
    }
}
