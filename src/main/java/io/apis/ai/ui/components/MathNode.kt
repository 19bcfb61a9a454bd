package io.apis.ai.ui.components

/**
 * Sealed, so a `when` over nodes can be exhaustive; adding a variant forces every such `when` to
 * handle it.
 */
internal sealed interface MathNode {
    data class Seq(val items: List<MathNode>) : MathNode
    data class Sym(val text: String) : MathNode
    /**
     * A node carrying optional superscript and/or subscript children.
     * Both may appear together (e.g. `x²₁`).
     */
    data class Script(
        val base: MathNode,
        val sup: MathNode?,
        val sub: MathNode?,
    ) : MathNode
    data class Frac(val num: MathNode, val den: MathNode) : MathNode
    data class Sqrt(val body: MathNode, val index: MathNode?) : MathNode
    data class Delim(val open: String, val body: MathNode, val close: String) : MathNode
}
