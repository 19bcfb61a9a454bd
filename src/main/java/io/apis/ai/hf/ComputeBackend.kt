package io.apis.ai.hf

/**
 * Welches Compute-Backend zur Verfügung steht.
 */
enum class ComputeBackend {
    /** NVIDIA: CUDA-fähig */
    CUDA,
    /** AMD: ROCm-fähig */
    ROCM,
    /** Apple Silicon: Metal */
    METAL,
    /** Vulkan-fähige GPU (Intel iGPU, AMD RDNA…) */
    VULKAN,
    /** Nur CPU */
    CPU;

    /**
     * Display name for logs and the settings UI; ROCM renders as "ROCm", not the enum name.
     */
    val label: String
        get() = when (this) {
            CUDA    -> "CUDA"
            ROCM    -> "ROCm"
            METAL   -> "Metal"
            VULKAN  -> "Vulkan"
            CPU     -> "CPU"
        }
}
