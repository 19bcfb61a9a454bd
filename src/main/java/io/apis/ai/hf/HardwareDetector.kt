/*
 * Builds and caches a HardwareProfile of CPU, RAM and the preferred GPU for the host. current
 * returns the cached profile unless a refresh is requested; otherwise detect reads memory and the
 * CPU name from /proc (with JVM fallbacks), then tries nvidia-smi, then rocm-smi, then Apple
 * Silicon via os.name/os.arch and sysctl, and ends with a CPU-only profile. External tools run
 * through runCommand, which turns any failure or timeout into null, so a failed probe just yields
 * nothing. GPU memory bandwidth comes from a substring lookup in a table keyed on the lowercased
 * GPU name.
 */
package io.apis.ai.hf

import io.apis.ai.util.ExecutableResolver
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Ermittelt CPU, RAM und GPU des Host-Systems und cached das Ergebnis.
 *
 * Liest soweit möglich reine JVM-Stellen (`/proc/meminfo`, `/proc/cpuinfo`,
 * `Runtime.availableProcessors`). Für VRAM-Auskünfte werden `nvidia-smi` bzw.
 * `rocm-smi` herangezogen, für Apple-Chips `sysctl`.
 */
object HardwareDetector {
    private val log = LoggerFactory.getLogger("Apis.HardwareDetector")

    /**
     * Volatile so a profile written by one thread is seen by others; there is no lock, so two
     * concurrent first calls may both run detect, and the later assignment wins.
     */
    @Volatile private var cached: HardwareProfile? = null

    /**
     * nvidia-smi reports memory in MiB when called with nounits, so this converts those values to
     * bytes.
     */
    private const val MiB = 1024L * 1024L

    fun current(forceRefresh: Boolean = false): HardwareProfile {
        // Returns the cached profile directly from current; a null cache or forceRefresh falls
        // through to a new detection.
        if (!forceRefresh) cached?.let { return it }
        val fresh = detect()
        cached = fresh
        log.info("Hardware-Profil: {}", fresh.logLine())
        return fresh
    }

    private fun detect(): HardwareProfile {
        val (ramTotal, ramFree) = readMemInfo()
        val cpuName = readCpuName()
        val cpuCores = Runtime.getRuntime().availableProcessors()

        val osName = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        val osArch = (System.getProperty("os.arch") ?: "").lowercase(Locale.ROOT)
        // Requires both a mac OS name and an ARM architecture; an Intel Mac without a discrete GPU
        // ends up in the CPU branch.
        val isAppleSilicon = osName.contains("mac") && (osArch == "aarch64" || osArch == "arm64")

        val nvidia = detectNvidia()
        // ROCm is probed only when the NVIDIA probe yields nothing, so NVIDIA wins on a host that
        // has both.
        val discreteGpu = nvidia ?: detectRocm()
        val backend: ComputeBackend
        val gpuName: String?
        val vramTotal: Long
        val vramFree: Long
        val unified: Boolean
        when {
            discreteGpu != null -> {
                // Rechecks nvidia to tell which of the two probes produced discreteGpu.
                backend = if (nvidia != null) ComputeBackend.CUDA else ComputeBackend.ROCM
                gpuName = discreteGpu.name
                vramTotal = discreteGpu.totalBytes
                vramFree = discreteGpu.freeBytes
                unified = false
            }
            isAppleSilicon -> {
                backend = ComputeBackend.METAL
                gpuName = readMacChipName() ?: "Apple Silicon (Unified Memory)"
                // Counts 70 % of system RAM as usable VRAM; multiplying before dividing keeps
                // integer precision, e.g. 34359738368 bytes (32 GiB) * 7 / 10 = 24051816857 bytes.
                vramTotal = ramTotal * 7 / 10
                vramFree = ramFree * 7 / 10
                unified = true
            }
            else -> {
                backend = ComputeBackend.CPU
                gpuName = null
                vramTotal = 0L
                vramFree = 0L
                unified = false
            }
        }
        // With no GPU the result is 0.0; for unified memory the generic 400.0 fallback is replaced
        // by 100.0, so "Apple M4 Pro" gets 273.0 from the table while an unlisted chip name gets
        // 100.0.
        val gpuMemBandwidth = if (gpuName == null) 0.0
            else if (unified) guessGpuBandwidth(gpuName).takeIf { it != 400.0 } ?: 100.0
            else guessGpuBandwidth(gpuName)
        if (gpuName != null && !unified) log.debug("GPU-Bandbreite für '{}': {}", gpuName, formatBandwidth(gpuMemBandwidth))
        // The last argument stamps the detection time in epoch milliseconds.
        return HardwareProfile(
            cpuName,
            cpuCores,
            ramTotal,
            ramFree,
            gpuName,
            vramTotal,
            vramFree,
            backend,
            45.0,
            gpuMemBandwidth,
            unified,
            System.currentTimeMillis(),
        )
    }

    /**
     * Both sizes are in bytes, whichever tool supplied them.
     */
    private data class GpuInfo(val name: String, val totalBytes: Long, val freeBytes: Long)

    private fun detectNvidia(): GpuInfo? {
        val bin = ExecutableResolver.resolve("nvidia-smi") ?: return null
        val raw = runCommand(listOf(bin, "--query-gpu=name,memory.total,memory.free", "--format=csv,noheader,nounits"))
            ?: return null
        var firstName: String? = null
        var totalMiB = 0L
        var freeMiB = 0L
        var parsed = 0
        /**
         * Each CSV line describes one card, e.g. "NVIDIA GeForce RTX 4090, 24564, 23000"; a line
         * with fewer than three fields or non-numeric memory is skipped, and return@forEach moves
         * on to the next line.
         */
        raw.lineSequence().forEach { line ->
            val parts = line.split(',').map { it.trim() }
            if (parts.size >= 3) {
                val t = parts[1].toLongOrNull() ?: return@forEach
                val f = parts[2].toLongOrNull() ?: return@forEach
                // The name comes from the first valid card only, while memory is summed over all
                // valid cards.
                if (firstName == null) firstName = parts[0]
                totalMiB += t
                freeMiB += f
                parsed++
            }
        }
        if (firstName == null || parsed == 0) return null
        /**
         * Two cards give "NVIDIA GeForce RTX 4090 ×2", which still matches the "rtx 4090"
         * bandwidth key by substring.
         */
        val name = if (parsed > 1) "$firstName ×$parsed" else firstName!!
        log.debug("NVIDIA erkannt: {} ({} Karten, frei {} MiB von {} MiB)", name, parsed, freeMiB, totalMiB)
        /**
         * Converts MiB to bytes, e.g. 24564 MiB becomes 25757220864 bytes.
         */
        return GpuInfo(name, totalMiB * MiB, freeMiB * MiB)
    }

    /**
     * Versucht AMD-Karten über `rocm-smi --showmeminfo vram --json` auszulesen.
     */
    private fun detectRocm(): GpuInfo? {
        val bin = ExecutableResolver.resolve("rocm-smi") ?: return null
        val raw = runCommand(listOf(bin, "--showmeminfo", "vram", "--json")) ?: return null
        // Sehr nachsichtiges Parsing: rocm-smi gibt Bytes als Strings aus.
        val total = Regex("\"VRAM Total Memory \\(B\\)\"\\s*:\\s*\"?(\\d+)").find(raw)?.groupValues?.get(1)?.toLongOrNull()
        // Each pattern takes only its first match in the output and accepts the digits quoted or
        // bare; a missing or unparsable used value stays null.
        val used = Regex("\"VRAM Total Used Memory \\(B\\)\"\\s*:\\s*\"?(\\d+)").find(raw)?.groupValues?.get(1)?.toLongOrNull()
        if (total == null) {
            // Ohne Total-Wert lässt sich kein sinnvolles Profil bauen.
            log.debug("rocm-smi lieferte keine VRAM-Größe; AMD-GPU wird ignoriert")
            return null
        }
        // Runs a second rocm-smi call for the product name; "AMD GPU" is used when that call fails
        // or has no "Card Series" field.
        val name = runCommand(listOf(bin, "--showproductname", "--json"))?.let {
            Regex("\"Card Series\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1)
        } ?: "AMD GPU"
        // A missing used value makes free equal to total, and the clamp keeps free at zero or
        // above if used exceeds total.
        val free = (total - (used ?: 0L)).coerceAtLeast(0)
        log.debug("ROCm erkannt: {} (frei {} B von {} B)", name, free, total)
        return GpuInfo(name, total, free)
    }

    /** Führt einen kurzen Hilfsbefehl aus und liefert die stdout als String, oder `null` bei Fehlern. */
    private fun runCommand(cmd: List<String>): String? = try {
        // stderr is merged into stdout, so error text from a tool ends up in the returned string
        // and the callers' parsers must tolerate it.
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        val text = p.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Output is read to the end first; the process then gets up to four seconds to exit, and
        // on timeout it is killed and null is returned even though text was read.
        if (!p.waitFor(4, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            log.debug("Hardware-Sonde {} hat das Zeitlimit überschritten", cmd.first())
            null
        } else text
    } catch (e: Exception) {
        // Any exception, such as a missing binary or an I/O error, is logged at debug level and
        // becomes null.
        log.debug("Hardware-Sonde {} fehlgeschlagen: {}", cmd.firstOrNull(), e.message)
        null
    }

    /** Liefert `/proc/meminfo` als (total, free)-Paar in Bytes; sonst Werte aus der JVM. */
    private fun readMemInfo(): Pair<Long, Long> {
        val file = File("/proc/meminfo")
        if (file.isFile) {
            try {
                var total = 0L
                var available = 0L
                file.forEachLine { line ->
                    when {
                        // A line such as "MemTotal:       16318480 kB" gives 16318480 * 1024
                        // bytes.
                        line.startsWith("MemTotal:") -> total = parseKibibytes(line)
                        line.startsWith("MemAvailable:") -> available = parseKibibytes(line)
                    }
                }
                // Free memory means MemAvailable, not MemFree; if MemAvailable is absent, free is
                // reported as equal to total, and a zero total falls through to the JVM values.
                if (total > 0L) return total to (if (available > 0) available else total)
            } catch (e: Exception) {
                log.debug("/proc/meminfo nicht lesbar: {}", e.message)
            }
        }
        // Fallback: JVM-Heuristik. Schlecht, aber besser als nichts.
        val os = ManagementFactory.getOperatingSystemMXBean()
        // Without the com.sun.management methods, the total is the JVM's maximum heap and free is
        // assumed to be half of it.
        val total = readOperatingSystemBean(os, "getTotalMemorySize") ?: Runtime.getRuntime().maxMemory()
        val free = readOperatingSystemBean(os, "getFreeMemorySize") ?: (total / 2)
        log.debug("RAM aus JVM-Fallback: {} / {}", formatBytes(free), formatBytes(total))
        return total to free
    }

    /** Ruft eine Methode der `com.sun.management`-Bean reflektiv auf; `null`, wenn das nicht geht. */
    private fun readOperatingSystemBean(bean: Any, method: String): Long? = runCatching {
        val cls = Class.forName("com.sun.management.OperatingSystemMXBean")
        // Reflection avoids a compile-time dependency on com.sun.management; a missing class, a
        // bean of another type or a non-Long result makes runCatching return null.
        cls.getMethod(method).invoke(bean) as Long
    }.getOrNull()

    /** Auf Apple Silicon liefert `sysctl -n machdep.cpu.brand_string` z. B. "Apple M4 Max". */
    private fun readMacChipName(): String? {
        // Tries the absolute sysctl path first, then a PATH lookup.
        val raw = runCommand(listOf("/usr/sbin/sysctl", "-n", "machdep.cpu.brand_string"))
            ?: runCommand(listOf("sysctl", "-n", "machdep.cpu.brand_string"))
        return raw?.trim()?.takeIf { it.isNotBlank() }?.also {
            log.debug("Apple-Chip erkannt: {}", it)
        }
    }

    /**
     * Takes the first token after the colon as kibibytes; a missing or non-numeric value gives 0,
     * which readMemInfo treats as absent.
     */
    private fun parseKibibytes(line: String): Long =
        line.substringAfter(':').trim()
            .substringBefore(' ').toLongOrNull()?.times(1024L) ?: 0L

    private fun readCpuName(): String {
        val file = File("/proc/cpuinfo")
        if (file.isFile) {
            try {
                file.useLines { lines ->
                    val named = lines.firstOrNull { it.startsWith("model name") || it.startsWith("Model") }
                    val candidate = named?.substringAfter(':')?.trim()?.takeIf { it.isNotBlank() }
                    if (candidate != null) return candidate
                }
            } catch (e: Exception) {
                log.debug("/proc/cpuinfo nicht lesbar: {}", e.message)
            }
        }
        // Gives for example "CPU (amd64)", or just "CPU" when os.arch is not set.
        return System.getProperty("os.arch")?.let { "CPU ($it)" } ?: "CPU"
    }

    /**
     * Speicherbandbreite in GB/s für bekannte GPUs und Apple-Silicon-Chips,
     * als tabellarische Schätzung. Unbekannte Namen ergeben 400 GB/s.
     */
    private fun guessGpuBandwidth(gpuName: String): Double {
        val n = gpuName.lowercase(Locale.ROOT)
        // The first pattern contained in the name wins, so the table's sort order decides between
        // overlapping keys.
        for ((pattern, bw) in GPU_BANDWIDTH) {
            if (n.contains(pattern)) return bw
        }
        log.debug("Keine Bandbreiten-Tabelle für '{}'; Annahme {} GB/s", gpuName, 400.0)
        return 400.0 // Annahme für unbekannte GPUs
    }

    /**
     * Sorting by descending pattern length means a longer, more specific key such as "rtx 4070 ti"
     * or "apple m4 max" is always tried before any shorter key it contains, whatever order the
     * entries are listed in.
     */
    private val GPU_BANDWIDTH: List<Pair<String, Double>> = listOf(
        // NVIDIA GeForce RTX 50 series
        "rtx 5090" to 1792.0, "rtx 5080" to 960.0, "rtx 5070 ti" to 896.0,
        "rtx 5070" to 672.0, "rtx 5060 ti" to 448.0, "rtx 5060" to 448.0,
        // RTX 40
        "rtx 4090" to 1008.0, "rtx 4080" to 717.0, "rtx 4070 ti" to 672.0,
        "rtx 4070" to 504.0, "rtx 4060 ti" to 288.0, "rtx 4060" to 272.0,
        // RTX 30
        "rtx 3090 ti" to 1008.0, "rtx 3090" to 936.0,
        "rtx 3080 ti" to 912.0, "rtx 3080" to 760.0,
        "rtx 3070 ti" to 608.0, "rtx 3070" to 448.0,
        "rtx 3060 ti" to 448.0, "rtx 3060" to 360.0,
        // RTX 20
        "rtx 2080 ti" to 616.0, "rtx 2080" to 448.0, "rtx 2070" to 448.0, "rtx 2060" to 336.0,
        // GTX 10
        "gtx 1080 ti" to 484.0, "gtx 1080" to 320.0, "gtx 1070" to 256.0, "gtx 1660" to 192.0,
        // Datacenter
        "a100" to 1555.0, "h100" to 3350.0, "l40" to 864.0, "a6000" to 768.0, "a5000" to 768.0,
        // AMD RX 7000
        "radeon rx 7900 xtx" to 960.0, "radeon rx 7900 xt" to 800.0, "radeon rx 7800 xt" to 624.0,
        "radeon rx 7700 xt" to 432.0, "radeon rx 7600" to 288.0,
        "radeon rx 6900 xt" to 512.0, "radeon rx 6800" to 512.0, "radeon rx 6700 xt" to 384.0,
        // Apple Silicon unified memory bandwidth
        "apple m4 max" to 546.0, "apple m4 pro" to 273.0, "apple m4" to 120.0,
        "apple m3 max" to 300.0, "apple m3 pro" to 150.0, "apple m3" to 100.0,
        "apple m2 ultra" to 800.0, "apple m2 max" to 400.0, "apple m2 pro" to 200.0, "apple m2" to 100.0,
        "apple m1 ultra" to 800.0, "apple m1 max" to 400.0, "apple m1 pro" to 200.0, "apple m1" to 68.0,
        // Intel Arc
        "arc a770" to 560.0, "arc a750" to 512.0, "arc b580" to 456.0,
    ).sortedBy { -it.first.length } // längere Muster zuerst -> spezifischere Treffer
}
