/*
 * Turns a LaTeX math string into a Compose AnnotatedString: MathParser builds a MathNode tree,
 * then a recursive walk appends symbols as plain text and raises or lowers scripts and root
 * indices with baseline shifts.
 */
package io.apis.ai.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle

object LatexMath {
    internal fun parse(latex: String): MathNode = MathParser(latex).parse()

    fun toAnnotated(latex: String): AnnotatedString {
        // If parsing throws, the raw LaTeX is returned as unstyled text.
        val node = runCatching { parse(latex) }.getOrNull() ?: return AnnotatedString(latex)
        return buildAnnotatedString { appendMath(node) }
    }

    private fun AnnotatedString.Builder.appendMath(node: MathNode) {
        when (node) {
            is MathNode.Sym -> append(node.text)
            is MathNode.Seq -> node.items.forEach { appendMath(it) }
            is MathNode.Script -> {
                // Superscript is appended before subscript, so a base with both renders as base,
                // raised part, then lowered part.
                appendMath(node.base)
                node.sup?.let { sup ->
                    withStyle(SpanStyle(baselineShift = BaselineShift.Superscript)) { appendMath(sup) }
                }
                node.sub?.let { sub ->
                    withStyle(SpanStyle(baselineShift = BaselineShift.Subscript)) { appendMath(sub) }
                }
            }
            is MathNode.Frac -> {
                // Fractions are flattened inline as numerator, a slash, then denominator, with no
                // stacking.
                appendMath(node.num); append("/"); appendMath(node.den)
            }
            is MathNode.Sqrt -> {
                append("√")
                // An index is raised right after the √ sign, ahead of the body.
                node.index?.let { i ->
                    withStyle(SpanStyle(baselineShift = BaselineShift.Superscript)) { appendMath(i) }
                }
                appendMath(node.body)
            }
            is MathNode.Delim -> {
                append(node.open); appendMath(node.body); append(node.close)
            }
        }
    }
}
