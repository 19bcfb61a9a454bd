/*
 * Rewrites SkillMeta so that only the flag for the chosen mode is set, keeping all other fields
 * through copy.
 */
package io.apis.ai.model

/**
 * Round-trips with SkillActivation.of: for every mode m, of(meta.withActivation(m)) returns m.
 */
fun SkillMeta.withActivation(mode: SkillActivation): SkillMeta =
    when (mode) {
        SkillActivation.ALWAYS -> copy(always = true, tool = false, trigger = false, manual = false)
        SkillActivation.TRIGGER -> copy(always = false, tool = false, trigger = true, manual = false)
        SkillActivation.TOOL -> copy(always = false, tool = true, trigger = false, manual = false)
        SkillActivation.MANUAL -> copy(always = false, tool = false, trigger = false, manual = true)
    }
