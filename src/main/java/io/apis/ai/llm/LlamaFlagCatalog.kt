package io.apis.ai.llm

import io.apis.ai.model.LlamaServerArg
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Curated catalog of llama-server flags, validation and presets.
 *
 * Flags the app itself owns ([managed]) are rejected; unknown names only warn.
 * A catalog is parsed from `llama-server --help` when the binary is known and
 * readable, otherwise the curated [curated] list is used as fallback.
 *
 * The parser is a pure function ([parseHelpText]).
 */
object LlamaFlagCatalog {

    /** Managed exclusively by the app — never settable in the free-form field. */
    private val managed = setOf("m", "model", "host", "port", "a", "alias")

    private val curated: List<LlamaFlagInfo> = listOf(
        LlamaFlagInfo("ngl", "Anzahl der Layer im VRAM (auch --n-gpu-layers).", true, spelling = "-ngl"),
        LlamaFlagInfo("n-gpu-layers", "Anzahl der Layer im VRAM.", true),
        LlamaFlagInfo("n-cpu-moe", "MoE-Experten-Layer auf der CPU halten.", true),
        LlamaFlagInfo("c", "Kontextgröße (auch --ctx-size).", true),
        LlamaFlagInfo("ctx-size", "Kontextgröße.", true),
        LlamaFlagInfo("fa", "Flash Attention ([on|off|auto]).", true, spelling = "-fa"),
        LlamaFlagInfo("flash-attn", "Flash Attention ([on|off|auto]).", true),
        LlamaFlagInfo("jinja", "Jinja2-Chat-Template (für Tool Calls).", false),
        LlamaFlagInfo("no-mmap", "Modell nicht per mmap laden (veraltet, siehe load-mode).", false),
        LlamaFlagInfo("mlock", "Modell im RAM halten.", false),
        LlamaFlagInfo("reasoning", "Reasoning-Modus ([on|off|auto]).", true),
        LlamaFlagInfo("reasoning-budget", "Token-Budget fürs Denken (0 = sofort beenden).", true),
        LlamaFlagInfo("no-reasoning-preserve", "Reasoning nicht im Verlauf behalten.", false),
        LlamaFlagInfo("load-mode", "Ladeverhalten des Modells (z. B. none, mmap, mlock).", true),
        LlamaFlagInfo("kv-unified-per-slot", "Kontextfenster pro Slot begrenzen.", true),
        LlamaFlagInfo("n-predict", "Anzahl zu erzeugender Tokens.", true),
        LlamaFlagInfo("batch-size", "Logische Batch-Größe.", true),
        LlamaFlagInfo("ubatch-size", "Physische Batch-Größe.", true),
        LlamaFlagInfo("cache-reuse", "Prompt-Cache-Wiederverwendung über KV-Shifting (min. Chunk-Größe).", true),
        LlamaFlagInfo("slot-save-path", "Verzeichnis für gespeicherten Slot-KV-Cache (Neustart-Wiederverwendung).", true),
        LlamaFlagInfo("slot-prompt-similarity", "Mindestähnlichkeit für die Slot-Auswahl (0 = aus).", true),
        LlamaFlagInfo("threads", "Anzahl Threads.", true),
        LlamaFlagInfo("t", "Anzahl Threads.", true),
        LlamaFlagInfo("threads-batch", "Anzahl Threads für den Batch.", true),
        LlamaFlagInfo("temp", "Temperatur.", true),
        LlamaFlagInfo("top-k", "Top-K-Sampling.", true),
        LlamaFlagInfo("top-p", "Top-P-Sampling.", true),
        LlamaFlagInfo("repeat-penalty", "Wiederholungsstrafe.", true),
        LlamaFlagInfo("parallel", "Parallele Slots.", true),
        LlamaFlagInfo("cont-batching", "Continuous Batching.", false),
        LlamaFlagInfo("metrics", "Prometheus-Metriken aktivieren.", false),
        LlamaFlagInfo("verbose", "Ausführliches Logging.", false),
        LlamaFlagInfo("no-kv-offload", "KV-Cache nicht auf die GPU auslagern.", false),
        LlamaFlagInfo("cache-type-k", "Quantisierungstyp des K-Caches.", true),
        LlamaFlagInfo("cache-type-v", "Quantisierungstyp des V-Caches.", true)
    )

    private val cache = ConcurrentHashMap<String, List<LlamaFlagInfo>>()

    /** True for flags managed by the app, including any `models-` flag. */
    fun isManaged(name: String): Boolean {
        // Names are normalized first, so `--model`, ` -m` and `-models-dir` are all rejected.
        val n = normalizeName(name)
        return n in managed || n.startsWith("models-")
    }

    /**
     * For example, " --ctx-size " becomes "ctx-size". The second trim also removes a space left
     * behind after the dashes.
     */
    fun normalizeName(name: String): String = name.trim().trimStart('-').trim()

    fun getCurated(): List<LlamaFlagInfo> = curated

    /** Catalog for a binary: parsed from `--help` when available, else curated. */
    fun flags(binary: String? = null): List<LlamaFlagInfo> {
        // A null or blank binary shares one cache slot. Each binary's result is cached for the
        // life of the process, including a curated fallback after a failed or empty parse.
        val key = binary?.takeIf { it.isNotBlank() } ?: "<curated>"
        return cache.getOrPut(key) {
            val parsed = binary?.let { runHelp(it) }?.let { parseHelpText(it) }
            // An empty parse counts as a failure too, so callers never receive an empty catalog.
            if (parsed.isNullOrEmpty()) curated else parsed
        }
    }

    /** Sorted unique flag names for autocompletion. */
    fun suggestions(binary: String? = null): List<String> =
        flags(binary).map { it.name }.distinct().sorted()

    /**
     * Any failure to start or read the binary (missing file, no execute permission) yields null,
     * which makes flags() fall back to the curated list.
     */
    private fun runHelp(binary: String): String? = try {
        val process = ProcessBuilder(binary, "--help").redirectErrorStream(true).start()
        // Output is read to the end before waiting, so the child cannot stall on a full pipe. The
        // 5-second wait only begins after the stream has closed, and its result is ignored.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(5, TimeUnit.SECONDS)
        output
    } catch (e: Exception) {
        null
    }

    /**
     * Pure parser for `llama-server --help` output. A flag line starts with
     * `-`, declares `-x/--what` forms, and is followed by a description,
     * separated by two or more spaces (column alignment).
     */
    fun parseHelpText(text: String): List<LlamaFlagInfo> {
        val result = mutableListOf<LlamaFlagInfo>()
        // The lookbehind skips hyphens inside words, so `--n-gpu-layers` gives one token and not
        // also `-gpu` or `-layers`.
        val flagToken = Regex("""(?<![\w-])--?[a-zA-Z0-9][a-zA-Z0-9-]*""")
        for (raw in text.lines()) {
            val line = raw.trim()
            if (!line.startsWith("-")) continue
            // Column alignment: two or more spaces separate declaration and
            // description. Several flags can share one such column
            // (e.g. `-ngl,    --gpu-layers`), so the leading segments are all
            // consecutive declaration segments — everything after the first
            // non-flag segment belongs to the description.
            val segments = line.split(Regex("""\s{2,}"""))
            // A segment belongs to the declaration when its first word starts with `-`. For `-ngl,
            // --gpu-layers N  Layers...`, the first segment is the declaration and the rest is the
            // description.
            val flagSegments = segments.takeWhile { seg ->
                seg.trim().split(Regex("""\s+""")).firstOrNull().orEmpty().startsWith("-")
            }
            if (flagSegments.isEmpty()) continue
            val declaration = flagSegments.joinToString(" ")
            // The description segments are rejoined with two spaces, keeping the column gaps of
            // the help text.
            val description = segments.drop(flagSegments.size).joinToString("  ").trim()
            val tokens = flagToken.findAll(declaration).map { it.value }.toList()
            if (tokens.isEmpty()) continue
            // Value placeholders (e.g. `N`, `FNAME`) follow the flag names.
            val nameTokens = Regex("""\s+""").split(declaration).filter { it.isNotBlank() }
            // Any non-flag word containing a letter marks the line as taking a value, such as `N`
            // or `[on|off|auto]`. A purely numeric placeholder would not count.
            val takesValue = nameTokens.any { !it.startsWith("-") && it.any { c -> c.isLetter() } }
            for (token in tokens) {
                val name = token.trimStart('-')
                // The first declaration of a name wins, so a later duplicate line cannot overwrite
                // its description.
                if (result.none { it.name == name }) {
                    result.add(LlamaFlagInfo(name, description, takesValue, spelling = token))
                }
            }
        }
        return result
    }

    fun validate(name: String): LlamaArgValidation {
        val normalized = normalizeName(name)
        return when {
            normalized.isBlank() ->
                LlamaArgValidation(LlamaArgLevel.WARNING, normalized, "settings.llamaArgEmpty")
            isManaged(normalized) ->
                LlamaArgValidation(LlamaArgLevel.FORBIDDEN, normalized, "settings.llamaArgManaged", listOf(normalized))
            // flags() without a binary always yields the curated list, so validation, takesValue
            // and info check only the curated names.
            flags().none { it.name == normalized } ->
                LlamaArgValidation(LlamaArgLevel.WARNING, normalized, "settings.llamaArgUnknown", listOf(normalized))
            else -> LlamaArgValidation(LlamaArgLevel.OK, normalized)
        }
    }

    /**
     * Whether the flag needs a value. Defaults to `true` when the catalog is
     * silent — optimistic, so a value is never dropped by mistake.
     */
    fun takesValue(name: String): Boolean {
        val normalized = normalizeName(name)
        return flags().firstOrNull { it.name == normalized }?.takesValue ?: true
    }

    fun info(name: String): LlamaFlagInfo? {
        val normalized = normalizeName(name)
        return flags().firstOrNull { it.name == normalized }
    }

    fun presets(): List<LlamaPreset> = listOf(
        LlamaPreset("gpu_full", "settings.llamaPresetGpuFull", listOf(LlamaServerArg("ngl", "99"))),
        LlamaPreset("moe_cpu", "settings.llamaPresetMoeCpu", listOf(LlamaServerArg("ngl", "99"), LlamaServerArg("n-cpu-moe", "40"))),
        LlamaPreset("cpu_only", "settings.llamaPresetCpuOnly", listOf(LlamaServerArg("ngl", "0"))),
        LlamaPreset("ctx32k", "settings.llamaPresetCtx32k", listOf(LlamaServerArg("c", "32768"))),
        LlamaPreset("flash_attn", "settings.llamaPresetFlashAttn", listOf(LlamaServerArg("fa", "on"))),
        LlamaPreset("jinja", "settings.llamaPresetJinja", listOf(LlamaServerArg("jinja", ""))),
        LlamaPreset("reasoning_off", "settings.llamaPresetReasoningOff", listOf(LlamaServerArg("reasoning-budget", "0"))),
        LlamaPreset("threads8", "settings.llamaPresetThreads8", listOf(LlamaServerArg("threads", "8"))),
        LlamaPreset("parallel1", "settings.llamaPresetParallel1", listOf(LlamaServerArg("parallel", "1")))
    )

    /** A preset counts as active once all of its args are present, enabled and set to the preset's value. */
    fun isPresetActive(preset: LlamaPreset, args: List<LlamaServerArg>): Boolean =
        preset.args.all { wanted ->
            args.any {
                // Matching is by normalized name, so `-c` and `c` count as the same entry. A flag
                // that takes no value, like jinja, matches only with an empty value.
                normalizeName(it.name) == normalizeName(wanted.name) && it.enabled && it.value == wanted.value
            }
        }

    /** Toggles a preset; the other entries stay untouched. */
    fun togglePreset(preset: LlamaPreset, args: List<LlamaServerArg>): List<LlamaServerArg> {
        val active = isPresetActive(preset, args)
        val result = args.toMutableList()
        for (wanted in preset.args) {
            val key = normalizeName(wanted.name)
            // Only the first entry with a given name is changed. Later duplicates keep their
            // state.
            val index = result.indexOfFirst { normalizeName(it.name) == key }
            if (index >= 0) {
                // Deactivating disables the entry but keeps it and its value, so re-enabling it by
                // hand restores it. Activating overwrites the value.
                result[index] = if (active) result[index].copy(enabled = false)
                else result[index].copy(value = wanted.value, enabled = true)
            } else if (!active) {
                // A partly active preset counts as inactive, so toggling it completes it rather
                // than clearing it.
                result.add(wanted.copy(enabled = true))
            }
        }
        return result
    }
}
