package io.apis.ai.ui.components

/** A top-level unit of rendered markdown. */
sealed class Block {
    data class Paragraph(val text: String) : Block()
    data class Heading(val level: Int, val text: String) : Block()
    data class CodeBlock(val code: String, val language: String? = null) : Block()
    data class Tree(val raw: String) : Block()
    data class BulletList(val items: List<String>) : Block()
    data class OrderedList(val start: Int, val items: List<String>) : Block()
    /**
     * Holds nested blocks, so a quote can contain any block type, including further quotes.
     */
    data class Quote(val blocks: List<Block>) : Block()
    data class Table(val header: List<String>, val rows: List<List<String>>) : Block()

    /** A chart / image slot, referenced by index. */
    data class Media(val index: Int) : Block()

    /** A display-math formula as raw LaTeX. */
    data class Math(val latex: String) : Block()
    /**
     * Carries no data, so one shared instance stands for every rule.
     */
    object Rule : Block()
}
