package io.apis.ai.llm

import io.apis.ai.model.LlamaServerArg
import io.apis.ai.model.ProviderConfig
import io.apis.ai.storage.AppPaths
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val log: Logger = LoggerFactory.getLogger("Apis.LocalLlamaServer")

private const val READY_TIMEOUT_MS = 180_000L
private const val READY_POLL_MS = 1_000L

private const val IDLE_CHECK_INTERVAL_MS = 15_000L
private const val SLOT_ACTION_TIMEOUT_MS = 15_000

internal val PREFILL_PROGRESS_REGEX = Regex("""prompt processing.*?progress\s*=\s*([0-9.]+)""")

private val LOCALHOST_HOST = Regex("""^(https?://)localhost(?=[:/]|$)""", RegexOption.IGNORE_CASE)
fun scanLlamaModelFiles(config: ProviderConfig): List<File> {
    val out = mutableListOf<File>()
    for (raw in config.manualFolders + config.manualModels) {
        val entry = raw.trim()
        if (entry.isBlank()) continue
        val file = File(entry)
        when {
            file.isDirectory -> {
                val hits = file.walkTopDown().filter { it.isFile && it.extension.equals("gguf", true) }.toList()
                out += hits
            }
            file.isFile && file.extension.equals("gguf", true) -> out += file
            // A path ending in .gguf is kept even if it does not exist yet.
            entry.endsWith(".gguf", true) -> out += file
        }
    }
    // Dedupe by absolute path, then sort by lowercase name with path as tiebreak, so the fallback
    // "first" model is stable.
    return out
        .distinctBy { it.absolutePath }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.absolutePath }))
}

fun resolveLlamaModel(config: ProviderConfig): LlamaModelResolution {
    val candidates = scanLlamaModelFiles(config)
    val selected = config.model.trim()
    if (selected.isNotBlank()) {
        val selectedFile = File(selected)
        if (selectedFile.isFile && selectedFile.extension.equals("gguf", true)) {
            return LlamaModelResolution(selectedFile.absolutePath, selectedFile.nameWithoutExtension)
        }
        val match = candidates.firstOrNull { it.nameWithoutExtension == selected }
        if (match != null) return LlamaModelResolution(match.absolutePath, match.nameWithoutExtension)
        val fallback = candidates.firstOrNull()
        return LlamaModelResolution(
            fallback?.absolutePath,
            fallback?.nameWithoutExtension,
            warning = if (fallback != null) {
                "Llama-Modell '$selected' wurde in den konfigurierten Ordnern nicht gefunden; stattdessen wird '${fallback.nameWithoutExtension}' geladen."
            } else {
                "Llama-Modell '$selected' wurde nicht gefunden und es sind keine .gguf-Modelle konfiguriert."
            },
        )
    }
    val first = candidates.firstOrNull()
    return LlamaModelResolution(first?.absolutePath, first?.nameWithoutExtension)
}

fun llamaModelArgs(config: ProviderConfig, resolution: LlamaModelResolution): List<LlamaServerArg> {
    val selected = config.model.trim().takeIf { it.isNotBlank() }
    // Lookup order: configured model string, then resolved path, then file name.
    selected?.let { config.llamaArgsByModel[it] }?.let { return it }
    resolution.path?.let { config.llamaArgsByModel[it]?.let { args -> return args } }
    resolution.name?.let { config.llamaArgsByModel[it]?.let { args -> return args } }
    return emptyList()
}

fun llamaSlotSaveDir(): String? = try {
    val dir = AppPaths.configDir.resolve("llama-slots").also { Files.createDirectories(it) }
    dir.toFile().absolutePath + File.separator
} catch (e: Exception) {
    log.debug("Llama-Slot-Verzeichnis nicht anlegbar: {}", e.message)
    null
}

fun llamaSlotFileName(modelPath: String?): String? {
    val key = modelPath?.takeIf { it.isNotBlank() } ?: return null
    val hash = MessageDigest.getInstance("SHA-256")
        .digest(key.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    // The first 16 hex digits (64 bits) of the path's SHA-256, so the same model path always maps
    // to the same slot file.
    return "slot-${hash.take(16)}.bin"
}

fun buildLlamaServerCommand(
    binary: String,
    modelPath: String?,
    host: String,
    port: String,
    baseArgs: List<LlamaServerArg> = emptyList(),
    modelArgs: List<LlamaServerArg> = emptyList(),
    defaultContext: Int? = null,
    slotSavePath: String? = null,
): LlamaServerCommand {
    val isServerBinary = binary.endsWith("llama-server") || binary.endsWith("llama-server.exe")

    // Later entries overwrite earlier ones with the same normalized name, so model args win over
    // base args, but the flag keeps the slot where it first appeared.
    val merged = linkedMapOf<String, LlamaServerArg>()
    (baseArgs + modelArgs).forEach { arg ->
        merged[LlamaFlagCatalog.normalizeName(arg.name)] = arg
    }
    // Checked before the enabled filter, so even a disabled ctx-size or slot-save-path entry
    // suppresses the automatic value below.
    val userSetsContext = merged.keys.any { it == "c" || it == "ctx-size" }
    val userSetsSlotSave = merged.keys.any { it == "slot-save-path" }
    val extras = merged.values.filter {
        it.enabled && it.name.isNotBlank() && !LlamaFlagCatalog.isManaged(it.name)
    }

    val argv = ArrayList<String>()
    argv += binary
    // Any binary not named llama-server gets the "serve" subcommand and the long "--model" flag.
    if (!isServerBinary) argv += "serve"
    for (arg in extras) {
        val name = LlamaFlagCatalog.normalizeName(arg.name)
        if (name.isEmpty()) continue
        val flag = LlamaFlagCatalog.info(name)?.spelling
            ?: if (name.length == 1) "-$name" else "--$name"
        val value = arg.value.trim()
        when {
            value.isNotEmpty() -> {
                argv += flag
                argv += value
            }
            // A flag that needs a value but has none is dropped rather than passed bare.
            LlamaFlagCatalog.info(name)?.takesValue == true -> {
                log.warn("Server-Argument {} benötigt einen Wert und wird ohne Wert übersprungen.", flag)
            }
            else -> argv += flag
        }
    }
    if (defaultContext != null && defaultContext > 0 && !userSetsContext) {
        argv += "-c"
        argv += defaultContext.toString()
    }
    if (!userSetsSlotSave && !slotSavePath.isNullOrBlank()) {
        argv += "--slot-save-path"
        argv += slotSavePath
    }
    argv += if (isServerBinary) "-m" else "--model"
    if (!modelPath.isNullOrBlank()) argv += modelPath
    argv += "--host"
    argv += host
    argv += "--port"
    argv += port

    val displayCommand = argv.joinToString(" ") { shellQuote(it) }
    return LlamaServerCommand(argv, displayCommand)
}

fun shellQuote(arg: String): String {
    if (arg.isEmpty()) return "''"
    val safe = arg.all { it.isLetterOrDigit() || it in "-_./:=@,+" }
    // Wraps in single quotes and writes an embedded quote as '\'', e.g. it's becomes 'it'\''s'.
    // Only the display string uses this; argv stays unquoted.
    return if (safe) arg else "'" + arg.replace("'", "'\\''") + "'"
}

fun isLoopbackHost(host: String): Boolean {
    val h = host.trim().removeSurrounding("[", "]")
    // Textual check only; no name resolution.
    return h == "localhost" || h == "::1" || h == "0:0:0:0:0:0:0:1" || h.startsWith("127.")
}

fun loopbackBase(baseUrl: String): String =
    baseUrl.trim().trimEnd('/').replace(LOCALHOST_HOST) { "${it.groupValues[1]}127.0.0.1" }
