package io.apis.ai.engine

import io.apis.ai.model.Rule
import io.apis.ai.model.Skill
import io.apis.ai.model.SkillActivation
import io.apis.ai.model.SkillTriggers
import java.nio.file.FileSystems
import java.nio.file.Paths

/**
 * Rules and skills in the system prompt. Rules without triggers and ALWAYS skills (and MANUAL
 * skills the chat activated) are part of the base prompt; TOOL skills are listed there by name
 * for the `skill` tool; rules with triggers and TRIGGER skills come in as triggered context once a
 * turn touches a matching path or mentions a keyword.
 */
object SkillService {

    fun composeBaseSystemPrompt(
        basePrompt: String,
        rules: List<Rule>,
        skills: List<Skill>,
        activeSkillIds: Set<String>,
    ): String = buildString {
        append(basePrompt)
        val fixedRules = rules.filter { it.enabled && !it.triggers.isSet() && it.content.isNotBlank() }
        if (fixedRules.isNotEmpty()) {
            append("\n\n## Rules\n")
            fixedRules.forEach { append("\n### ${it.name}\n${it.content.trim()}\n") }
        }
        val enabled = skills.filter { it.meta.enabled }
        val loaded = enabled.filter {
            val mode = SkillActivation.of(it.meta)
            mode == SkillActivation.ALWAYS || (mode == SkillActivation.MANUAL && it.id in activeSkillIds)
        }
        loaded.forEach { append("\n\n# Skill: ${it.name}\n\n${it.body.trim()}") }
        val toolSkills = enabled.filter { SkillActivation.of(it.meta) == SkillActivation.TOOL }
        if (toolSkills.isNotEmpty()) {
            append("\n\n## Skills\nLoad a skill with the `skill` tool when it matches the task:\n")
            toolSkills.forEach { append("- ${it.name}: ${it.description}\n") }
        }
    }.trimEnd()

    /** The rules and skills whose triggers match [paths] or [text], or null when none does. */
    fun triggeredContext(
        rules: List<Rule>,
        skills: List<Skill>,
        paths: List<String>,
        text: String,
    ): String? {
        val ruleHits = rules.filter { it.enabled && it.triggers.matches(paths, text) }
        val skillHits = skills.filter {
            it.meta.enabled && SkillActivation.of(it.meta) == SkillActivation.TRIGGER &&
                it.meta.triggers.matches(paths, text)
        }
        if (ruleHits.isEmpty() && skillHits.isEmpty()) return null
        return buildString {
            append("[SYSTEM CONTEXT - triggered by the current task, not from user]")
            ruleHits.forEach { append("\n\n## Rule: ${it.name}\n${it.content.trim()}") }
            skillHits.forEach { append("\n\n# Skill: ${it.name}\n\n${it.body.trim()}") }
        }
    }

    private fun SkillTriggers.isSet(): Boolean = globs.isNotEmpty() || keywords.isNotEmpty()

    private fun SkillTriggers.matches(paths: List<String>, text: String): Boolean {
        val lower = text.lowercase()
        if (keywords.any { it.isNotBlank() && lower.contains(it.lowercase()) }) return true
        return globs.any { glob ->
            val matcher = runCatching { FileSystems.getDefault().getPathMatcher("glob:$glob") }.getOrNull()
                ?: return@any false
            paths.any { p ->
                runCatching {
                    val path = Paths.get(p)
                    // A glob without a folder part (e.g. *.kt) matches the file name alone.
                    matcher.matches(path) || path.fileName?.let { matcher.matches(it) } == true
                }.getOrDefault(false)
            }
        }
    }
}
