/*
 * Derives a single activation mode from SkillMeta's flags.
 */
package io.apis.ai.model

enum class SkillActivation {
    ALWAYS,

    TRIGGER,

    TOOL,

    MANUAL,
    ;

    companion object {
        /**
         * The first flag that is set wins (always, then trigger, then manual); meta.tool is not
         * read, so TOOL is only the fallback.
         */
        fun of(meta: SkillMeta): SkillActivation = when {
            meta.always -> ALWAYS
            meta.trigger -> TRIGGER
            meta.manual -> MANUAL
            else -> TOOL
        }
    }
}
