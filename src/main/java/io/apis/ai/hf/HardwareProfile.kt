package io.apis.ai.hf

import io.apis.ai.i18n.I18n
import java.util.Locale

/**
 * Snapshot der Geräte-Hardware zu einem Zeitpunkt.
 *
 * Die Bandbreiten-Werte (z.B. `cpuBandwidthGbs`) sind Schätzungen.
 */
data class HardwareProfile(
    /** CPU-Modelname (z.B. "Intel Core i7-12700"). */
    val cpuName: String,
    /** Anzahl logischer CPU-Kerne. */
    val cpuCores: Int,
    /** Totaler RAM in Bytes. */
    val ramTotalBytes: Long,
    /** Freier RAM in Bytes. */
    val ramFreeBytes: Long,
    /** GPU-Modell, oder null wenn keine GPU erkannt. */
    val gpuName: String?,
    /** Totaler VRAM in Bytes, oder 0 wenn keine GPU. */
    val vramTotalBytes: Long,
    /** Freier VRAM in Bytes, oder 0 wenn keine GPU. */
    val vramFreeBytes: Long,
    /** Erkanntes Compute-Backend. */
    val backend: ComputeBackend,
    /** Geschätzte CPU-Speicherbandbreite in GB/s. */
    val cpuBandwidthGbs: Double,
    /** Geschätzte GPU-Speicherbandbreite in GB/s. */
    val gpuBandwidthGbs: Double,
    /** Unified Memory: RAM und VRAM teilen denselben Pool. */
    val unifiedMemory: Boolean,
    /** Zeitpunkt der Erkennung (epoch ms). */
    val detectedAtMs: Long,
) {
    /**
     * Needs both a name and nonzero total VRAM; a named GPU reporting 0 VRAM counts as absent.
     */
    val hasGpu: Boolean get() = vramTotalBytes > 0 && gpuName != null

    /** Verwertbarer VRAM nach Abzug der [VRAM_RESERVE_BYTES]. */
    val usableVramBytes: Long get() = (vramFreeBytes - VRAM_RESERVE_BYTES).coerceAtLeast(0)

    /** Verwertbarer RAM nach Abzug der [RAM_RESERVE_BYTES]. */
    val usableRamBytes: Long get() = (ramFreeBytes - RAM_RESERVE_BYTES).coerceAtLeast(0)

    /**
     * Same reserve subtracted in usableRamBytes: 3 GB free leaves 1 GB usable, 1.5 GB leaves 0.
     */
    val reservedRamBytes: Long get() = RAM_RESERVE_BYTES

    val reservedVramBytes: Long get() = VRAM_RESERVE_BYTES

    fun logLine(): String = buildString {
        append("backend=").append(backend.label)
        append(", gpu=").append(gpuName ?: "keine")
        append(", vram=").append(formatBytes(vramFreeBytes)).append(" frei / ").append(formatBytes(vramTotalBytes))
        append(", ram=").append(formatBytes(ramFreeBytes)).append(" frei / ").append(formatBytes(ramTotalBytes))
        append(", cpu=").append(cpuName).append(" (").append(cpuCores).append(" Kerne)")
        // CPU bandwidth is printed first, then GPU bandwidth.
        append(", bandbreite=").append(formatBandwidth(cpuBandwidthGbs)).append(" / ").append(formatBandwidth(gpuBandwidthGbs))
        if (unifiedMemory) append(" [unified memory]")
    }

    /** Kurzes Label für die Settings-UI: Backend, GPU, freier VRAM und freier RAM. */
    fun uiSummary(): String = buildString {
        append(backend.label)
        if (gpuName != null) append(" · ").append(gpuName)
        // VRAM is listed even without a GPU; formatBytes then yields "0 GB".
        append(" · ").append(I18n.strings.format("settings.hfHardwareVram", formatBytes(vramFreeBytes)))
        append(" · ").append(I18n.strings.format("settings.hfHardwareRam", formatBytes(ramFreeBytes)))
    }

    companion object {
        /** VRAM-Reserve, die nicht als verwertbar gilt. */
        const val VRAM_RESERVE_BYTES = 800L * 1024 * 1024   // 800 MB

        /** RAM-Reserve, die nicht als verwertbar gilt. */
        const val RAM_RESERVE_BYTES  = 2L * 1024 * 1024 * 1024  // 2 GB

        /** Default-CPU-Bandbreite in GB/s. */
        const val DEFAULT_CPU_BANDWIDTH_GBS = 45.0

        /** Default-GPU-Bandbreite in GB/s. */
        const val DEFAULT_GPU_BANDWIDTH_GBS = 400.0

        /** Default-Bandbreite bei Unified Memory in GB/s. */
        const val DEFAULT_UNIFIED_BANDWIDTH_GBS = 100.0
    }
}

/** Formatiert Bytes als MB/GB (Basis 1024). */
fun formatBytes(bytes: Long): String {
    // Zero and negative counts both print "0 GB", never "0 MB".
    if (bytes <= 0) return "0 GB"
    val gb = bytes / 1_073_741_824.0
    // Below 1 GiB switch to whole MB: the 800 MB reserve prints "800 MB", while 1.5 GiB prints
    // "1,5 GB" with the German decimal comma.
    return if (gb < 1.0) {
        String.format(Locale.GERMAN, "%.0f MB", bytes / 1_048_576.0)
    } else {
        String.format(Locale.GERMAN, "%.1f GB", gb)
    }
}

/**
 * Rounded to whole GB/s, so 45.6 prints "46 GB/s".
 */
fun formatBandwidth(gbs: Double): String = String.format(Locale.GERMAN, "%.0f GB/s", gbs)
