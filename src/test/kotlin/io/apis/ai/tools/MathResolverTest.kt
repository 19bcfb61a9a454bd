/*
 * Checks MathResolver.resolve on plain, LaTeX and Markdown-wrapped input by comparing the kind and
 * result text of each outcome. It also checks resolveBatch and formatBatchTable on a list of
 * lines. The expected results cover exact fractions and big integers, expanded polynomials, float
 * results of functions, and the ERROR, UNDEFINED and NAN kinds for unsupported input and domain
 * failures.
 */
package io.apis.ai.tools

import io.apis.ai.tools.MathResolver.Kind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MathResolverTest {

    /**
     * Kind and result are compared as one pair, so a mismatch shows both, with the input as the
     * failure message.
     */
    private fun check(input: String, kind: Kind, result: String) {
        val outcome = MathResolver.resolve(input)
        assertEquals(kind to result, outcome.kind to outcome.result, input)
    }

    @Test
    fun `exact, symbolic and float results`() {
        check("1/3 + 1/6", Kind.EXACT, "1/2")
        check("2^100", Kind.EXACT, "1267650600228229401496703205376")
        // 1.25 * 4 = 5 and 7 mod 3 = 1, so 5 - 1 = 4 stays EXACT although a decimal appears.
        check("1.25 * 4 - 7 mod 3", Kind.EXACT, "4")
        check("sqrt(9/4)", Kind.EXACT, "3/2")
        check("(1+h)^2", Kind.SYMBOLIC, "h^2 + 2*h + 1")
        // (y+x)^2 - x*y expands to x^2 + 2*x*y + y^2 - x*y, so the cross terms merge into one x*y;
        // the expected text fixes the term order the resolver prints.
        check("(y+x)^2 - x*y", Kind.SYMBOLIC, "x*y + x^2 + y^2")
        // A function such as sin gives APPROXIMATE even when the value is a whole 1, and the π
        // glyph is read like pi.
        check("sin(pi/2)", Kind.APPROXIMATE, "1")
        check("sin(π/2)", Kind.APPROXIMATE, "1")
        assertEquals("2/3 ≈ 0.666666666667 (exact)", MathResolver.resolve("2/3").render())
    }

    @Test
    fun `LaTeX and Markdown math input`() {
        check("\\frac{1}{2} + \\frac{1}{3}", Kind.EXACT, "5/6")
        check("\$\$\\left(\\frac{3}{4}\\right)^{2}\$\$", Kind.EXACT, "9/16")
        check("2 \\cdot 3^{2} \\div 6", Kind.EXACT, "3")
        // The LaTeX roots give 4 + 3 = 7 as APPROXIMATE, unlike the plain sqrt(9/4) above, which
        // is EXACT.
        check("\\sqrt{16} + \\sqrt[3]{27}", Kind.APPROXIMATE, "7")
        check("\$\\sin(\\pi/2) + \\ln e\$", Kind.APPROXIMATE, "2")
        check("\\log_{2} 8", Kind.APPROXIMATE, "3")
        // |-5| + |2-7| = 5 + 5 = 10; both the \left|…\right| form and bare bars are read as
        // absolute value.
        check("\\left| -5 \\right| + |2-7|", Kind.APPROXIMATE, "10")
        // An unsupported command gives ERROR, and its message names the command.
        val unsupported = MathResolver.resolve("\\int_0^1 x")
        assertEquals(Kind.ERROR, unsupported.kind)
        assertTrue("\\int" in unsupported.result, unsupported.result)
        assertEquals(Kind.ERROR, MathResolver.resolve("\\frac{1}{2").kind)
    }

    @Test
    fun `batch scope, domain errors and the table`() {
        // The lines share one scope: h = 4/3 is bound, so h * 3/2 = 2 exactly. 1/0 and tan(pi/2)
        // are UNDEFINED, 0/0 is NAN, and an equation with unknowns or a bare equality is ERROR.
        val outcomes = MathResolver.resolveBatch(listOf("h = 4/3", "h * 3/2", "1/0", "0/0", "tan(pi/2)", "x = y + 1", "2 = 2"))
        assertEquals(
            listOf(Kind.EXACT, Kind.EXACT, Kind.UNDEFINED, Kind.NAN, Kind.UNDEFINED, Kind.ERROR, Kind.ERROR),
            outcomes.map { it.kind },
        )
        assertEquals("2", outcomes[1].result)
        val table = MathResolver.formatBatchTable(outcomes)
        // A row holds the one-based line number, the input, the result and the kind label; row 2
        // is the h * 3/2 line.
        assertTrue("| 2 | h * 3/2 | 2 | exact |" in table, table)
        // Without a binding from a batch, a free variable inside a function gives ERROR.
        assertEquals(Kind.ERROR, MathResolver.resolve("sin(x)").kind)
    }
}
