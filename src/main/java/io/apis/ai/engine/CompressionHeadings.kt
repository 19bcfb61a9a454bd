package io.apis.ai.engine

import io.apis.ai.i18n.I18n

/**
 * The five headings of a compression summary, resolved from [I18n] at run time so they follow the
 * current locale. Each heading is looked up under one of the [KEYS].
 */
object CompressionHeadings {
    /**
     * Order matters: current() returns headings in this order, so reordering moves every summary
     * section.
     */
    private val KEYS = listOf(
        "compression.heading.objective",
        "compression.heading.completed",
        "compression.heading.decisions",
        "compression.heading.todos",
        "compression.heading.prohibitions",
    )

    /** The current locale's five headings, in [KEYS] order. */
    fun current(): List<String> = KEYS.map { I18n.strings[it] }
}
