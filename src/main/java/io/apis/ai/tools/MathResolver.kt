/*
 * Resolves math expressions given as text: the input is normalised to infix by LatexNormalizer,
 * split into tokens by Lexer and built into a syntax tree by AstParser, then tried by three
 * evaluators in turn. ExactEvaluator computes BigInteger fractions; if that fails and some
 * variable is unbound, SymbolicExpander expands the tree into a polynomial; otherwise
 * NumericEvaluator computes a Double. A Scope shared across a batch holds earlier assignments,
 * with exact results stored as Rational and finite float results as Double. resolve turns parse
 * and evaluation errors into an Outcome whose Kind classifies the answer, while evaluate throws
 * instead. Outcome and formatBatchTable render the answers as one line or as a Markdown table.
 */
package io.apis.ai.tools

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.acosh
import kotlin.math.asin
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.atanh
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.tanh

/**
 * Deterministic offline math engine.
 *
 * It is built around the idea of **three fidelity levels** that every answer
 * is honest about:
 *
 *  - **exact** – results computed with `BigInteger` fractions (e.g. `1/3`,
 *    `2^10`);
 *  - **symbolic** – pure-polynomial expressions that still contain free
 *    variables (`(1+h)^2`) get expanded into an exact polynomial;
 *  - **approximate** – `Double` transcendentals (`sin`, `ln`, ...), always
 *    labelled as floating point.
 *
 * The module also doubles as a **scratch-variable scope**: both exact and
 * approximate bindings can be declared with `name = expression` and
 * referenced by later batch entries.
 */
object MathResolver {

    // -- Three-level result taxonomy ---------------------------------------

    /** How faithfully an outcome represents mathematical truth. */
    enum class Kind {
        /** Arbitrary-precision rational — no rounding happened at all. */
        EXACT,

        /** Polynomial in free variables with exact rational coefficients. */
        SYMBOLIC,

        /** `Double` approximation. */
        APPROXIMATE,

        /** Mathematically undefined (division by zero, ln(0), ...). */
        UNDEFINED,

        /** Indeterminate form such as `0/0`. */
        NAN,

        /** The expression could not be parsed or evaluated. */
        ERROR,
    }

    /**
     * One fully rendered resolver outcome of a single batch entry.
     *
     * `result` is the short, table-friendly representation; [render] adds the
     * qualifying suffix (`(exact)`, `(float approximation)`, ...) used by the
     * single-call `math_resolve` tool. For exact outcomes with a floating
     * point hint the float is stored in `note`, so both views stay derivable
     * from one structure.
     */
    data class Outcome(
        val input: String,
        val kind: Kind,
        val result: String,
        val note: String? = null,
    ) {
        /** Short form for table cells: truth first, float hint appended. */
        fun shortResult(): String = if (kind == Kind.EXACT && note != null) "$result ≈ $note" else result

        /** Short type label for table cells. */
        fun typeLabel(): String = when (kind) {
            // Labels stay short for the Type column of formatBatchTable; UNDEFINED and NAN get
            // separate labels, so a domain error and an indeterminate form like 0/0 remain
            // distinguishable in a table.
            Kind.EXACT -> "exact"
            Kind.SYMBOLIC -> "symbolic"
            Kind.APPROXIMATE -> "float"
            Kind.UNDEFINED -> "undefined"
            Kind.NAN -> "NaN"
            Kind.ERROR -> "error"
        }

        /** One-line verdict with the type suffix — the `math_resolve` output. */
        fun render(): String = when (kind) {
            // For EXACT the note holds the 12-significant-digit decimal from decimalOf, so 1/3
            // renders as '1/3 ≈ 0.333333333333 (exact)'; integer results carry no note and render
            // as e.g. '1024 (exact)'.
            Kind.EXACT -> if (note != null) "$result ≈ $note (exact)" else "$result (exact)"
            Kind.SYMBOLIC -> "$result (symbolic, exact coefficients)"
            Kind.APPROXIMATE -> "$result (float approximation)"
            // UNDEFINED and NAN ignore result and print a fixed verdict, appending the exception
            // message or overflow note when one was recorded; ERROR instead prints result, which
            // holds the message, after 'error:'.
            Kind.UNDEFINED -> "undefined (domain)" + (note?.let { ": $it" } ?: "")
            Kind.NAN -> "NaN (indeterminate)" + (note?.let { ": $it" } ?: "")
            Kind.ERROR -> "error: $result"
        }
    }

    // -- Public API --------------------------------------------------------

    /** Formats a `Double`: whole numbers below 1e15 in full, others with 12 significant digits. */
    fun format(value: Double): String {
        // NaN and infinities are handled first because the BigDecimal(Double) constructor throws
        // NumberFormatException for them.
        if (value.isNaN()) return "NaN"
        if (value.isInfinite()) return if (value > 0) "∞" else "-∞"
        // Whole values under 1e15 print as plain integers, so 1024.0 becomes '1024' rather than
        // '1024.0'; the bound also keeps the toLong conversion within Long range.
        if (value == floor(value) && abs(value) < 1e15) return value.toLong().toString()

        // BigDecimal(Double) takes the exact binary value, so 0.1 starts as
        // 0.1000000000000000055…; rounding half-even to 12 significant digits and stripping zeros
        // yields '0.1', and 1.0/3 yields '0.333333333333'.
        val decimal = BigDecimal(value)
            .round(MathContext(12, RoundingMode.HALF_EVEN))
            .stripTrailingZeros()
        // toPlainString never uses exponent notation, so 1e20, which skips the integer branch
        // above, prints as 100000000000000000000.
        return decimal.toPlainString()
    }

    /** Resolve one expression (single-call `math_resolve`). */
    fun resolve(raw: String): Outcome = resolve(raw, Scope())

    /** Resolves with a shared scope (used by batch resolution). */
    internal fun resolve(raw: String, scope: Scope): Outcome {
        // The trimmed text is only used for the blank check and as the reported input; the
        // normaliser below still receives raw.
        val input = raw.trim()
        if (input.isBlank()) return Outcome(input, Kind.ERROR, "empty expression")

        // Any exception from the normaliser, not only MathException, becomes an ERROR outcome
        // carrying its message.
        val normalized = try {
            LatexNormalizer.toInfix(raw)
        } catch (e: Exception) {
            return Outcome(input, Kind.ERROR, e.message ?: "invalid input")
        }
        // A non-blank input can still normalise to blank text, which is reported like an empty
        // expression instead of reaching the parser.
        if (normalized.isBlank()) return Outcome(input, Kind.ERROR, "empty expression")

        // The parser lexes in its constructor, so lexer errors such as "Unexpected character '$'"
        // are thrown inside this try too and come back as ERROR with the parser's message.
        val statement = try {
            AstParser(normalized).parse()
        } catch (e: MathException) {
            return Outcome(input, Kind.ERROR, e.message ?: "invalid expression")
        }

        // target is null unless the entry starts with a 'name =' prefix.
        val node = statement.expr
        val target = statement.target

        // 1) exact rational evaluation (no variable bound to a float allowed)
        val exact = runCatching { ExactEvaluator(scope).eval(node) }.getOrNull()
        // ExactEvaluator returns null for anything outside exact arithmetic, and runCatching also
        // turns any exception thrown during it into null, so a missing result here only means
        // falling through to the next stage.
        if (exact != null) {
            // Exact assignments are stored as Rational, replacing any float binding of the same
            // name, so later entries keep full precision: after 'h = 4/3', the entry 'h^2'
            // resolves to 16/9.
            if (target != null) scope.store(target, exact)
            // Integer results have den 1 and get no decimal note; other fractions keep the num/den
            // form as result and the 12-digit decimal as note, e.g. 16/9 with note 1.77777777778.
            return if (exact.den == BigInteger.ONE) {
                Outcome(input, Kind.EXACT, exact.num.toString())
            } else {
                Outcome(
                    input,
                    Kind.EXACT,
                    "${exact.num}/${exact.den}",
                    note = decimalOf(exact),
                )
            }
        }

        // 2) symbolic expansion when free variables are involved
        if (hasUnboundVariable(node, scope)) {
            // Reached only when exact evaluation failed and some variable has neither an exact nor
            // a float binding; the expander returns null outside +, -, *, division by a constant
            // and bounded non-negative integer powers, which yields the ERROR below.
            val symbolic = SymbolicExpander.expand(node, scope)
                ?: return Outcome(
                    input,
                    Kind.ERROR,
                    "cannot resolve symbolically - with free variables only polynomial " +
                        "expressions are supported (+, -, *, / by a number, ^ with a " +
                        "non-negative integer exponent); functions like sin(x) or 1/x " +
                        "need a CAS",
                )
            // The assignment check comes after expansion, so 'y = x + 1' with x unbound gets this
            // message, while a non-polynomial right side gets the previous one.
            if (target != null) {
                return Outcome(
                    input,
                    Kind.ERROR,
                    "symbolic results cannot be stored in a variable - only numbers " +
                        "can (e.g. 'h = 4/3')",
                )
            }
            // Example: '(1+h)^2' with h unbound expands to 'h^2 + 2*h + 1'.
            return Outcome(input, Kind.SYMBOLIC, symbolic.format())
        }

        // 3) floating point approximation
        return try {
            // Only expressions whose variables are all bound reach this stage, so an unknown
            // variable cannot arise here from resolve; constants like pi and non-exact operations
            // such as 2^0.5 land here.
            val value = NumericEvaluator(scope).eval(node)
            when {
                // NaN produced by the arithmetic itself, e.g. (-8)^(1/3) through Double.pow, is
                // reported as indeterminate without a note.
                value.isNaN() -> Outcome(input, Kind.NAN, "NaN")
                // An infinite value, e.g. from 'inf', from 1e300*1e300, or from 2^2000 after the
                // exact stage gave up on its exponent, is classed as undefined and never stored.
                value.isInfinite() -> Outcome(
                    input,
                    Kind.UNDEFINED,
                    "undefined (domain)",
                    note = "result is not finite (overflow or singularity)",
                )
                else -> {
                    // Only finite float results are stored, as a Double that replaces any exact
                    // binding of the same name.
                    if (target != null) scope.store(target, value)
                    Outcome(input, Kind.APPROXIMATE, format(value))
                }
            }
        } catch (e: IndeterminateException) {
            // These catches must stay before the MathException catch: both subclasses extend it
            // and would otherwise be reported as a plain ERROR.
            Outcome(input, Kind.NAN, "NaN", note = e.message)
        } catch (e: DomainException) {
            // DomainException covers division or modulo by zero, trig poles and function domains
            // such as ln of a non-positive number.
            Outcome(input, Kind.UNDEFINED, "undefined (domain)", note = e.message)
        } catch (e: MathException) {
            // Remaining MathExceptions are usage errors such as an unknown function or a wrong
            // argument count, e.g. 'log(1,2,3)'.
            Outcome(input, Kind.ERROR, e.message ?: "invalid expression")
        }
    }

    /** Resolve an ordered batch with a shared scope. */
    fun resolveBatch(items: List<String>): List<Outcome> {
        // One Scope for the whole list lets each entry see bindings made by earlier entries only,
        // in list order; a failing entry stores nothing and the batch continues.
        val scope = Scope()
        return items.map { resolve(it, scope) }
    }

    /** `math_evaluate` API — the input is normalised and evaluated numerically. */
    fun evaluate(raw: String): Result {
        // Unlike resolve, evaluate lets every exception propagate and skips the exact and symbolic
        // stages.
        val normalized = LatexNormalizer.toInfix(raw)
        if (normalized.isBlank()) throw MathException("Empty expression")
        // An assignment prefix parses, but its target is dropped since only expr is used.
        val node = AstParser(normalized).parse().expr
        // A fresh empty Scope means any variable name makes NumericEvaluator throw 'Unknown
        // variable'.
        val value = NumericEvaluator(Scope()).eval(node)
        // The returned expression is the normalised infix text with each whitespace run collapsed
        // to one space.
        return Result(value, Regex("\\s+").replace(normalized.trim(), " "))
    }

    /** Markdown table rendering for batch results. */
    fun formatBatchTable(outcomes: List<Outcome>): String {
        val sb = StringBuilder("math_resolve (batch):\n\n")
        sb.append("| # | Expression | Result | Type |\n")
        sb.append("|---|------------|--------|------|\n")
        // Row numbers are 1-based; inputs and results pass through escapeCell, while the fixed
        // type labels contain no pipes.
        outcomes.forEachIndexed { i, o ->
            sb.append("| ").append(i + 1).append(" | ")
                .append(escapeCell(o.input)).append(" | ")
                .append(escapeCell(o.shortResult())).append(" | ")
                .append(o.typeLabel()).append(" |\n")
        }
        // trimEnd drops the final newline; with no outcomes only the header lines remain.
        return sb.toString().trimEnd()
    }

    /**
     * A literal '|' would start a new Markdown column and a newline would end the row, so pipes
     * are backslash-escaped and newlines become spaces.
     */
    private fun escapeCell(text: String): String =
        text.replace("|", "\\|").replace("\n", " ").trim()

    /**
     * The 12-digit MathContext is needed because an exact BigDecimal quotient of 1/3 would throw
     * ArithmeticException for a non-terminating expansion; 2/3 becomes 0.666666666667.
     */
    private fun decimalOf(r: Rational): String = BigDecimal(r.num)
        .divide(BigDecimal(r.den), MathContext(12, RoundingMode.HALF_EVEN))
        .stripTrailingZeros()
        .toPlainString()

    // -- Exceptions --------------------------------------------------------

    open class MathException(message: String) : Exception(message)
    /**
     * resolve maps DomainException to UNDEFINED and IndeterminateException to NAN; any other
     * MathException becomes ERROR.
     */
    class DomainException(message: String) : MathException(message)
    class IndeterminateException(message: String) : MathException(message)

    // -- Rational arithmetic ------------------------------------------------

    /** Exact ℚ value over [BigInteger], kept in lowest terms with den > 0. */
    class Rational private constructor(val num: BigInteger, val den: BigInteger) {
        // Since of() divides out the gcd, zero is always stored as 0/1 and equal values share num
        // and den, so isInteger only needs den == 1.
        val isZero: Boolean get() = num.signum() == 0
        val isInteger: Boolean get() = den == BigInteger.ONE

        // Negating the numerator keeps lowest terms and a positive denominator, so of() is not
        // needed here.
        fun negate(): Rational = Rational(num.negate(), den)

        // Cross-multiplied sum over the product of the denominators, reduced by of(): 1/6 + 1/3
        // gives 9/18, stored as 1/2.
        operator fun plus(other: Rational): Rational = of(
            num.multiply(other.den).add(other.num.multiply(den)),
            den.multiply(other.den),
        )

        operator fun minus(other: Rational): Rational = of(
            num.multiply(other.den).subtract(other.num.multiply(den)),
            den.multiply(other.den),
        )

        operator fun times(other: Rational): Rational =
            of(num.multiply(other.num), den.multiply(other.den))

        // of() rejects a zero result denominator, so dividing by ZERO throws
        // IllegalArgumentException; the callers shown check isZero first.
        operator fun div(other: Rational): Rational =
            of(num.multiply(other.den), den.multiply(other.num))

        // Negative exponents invert the fraction, e.g. (2/3)^-2 = 9/4; with a zero base that
        // inversion throws in of(), and exponent 0 returns ONE even for zero, so ExactEvaluator
        // filters both cases.
        fun pow(exponent: Int): Rational = when {
            exponent == 0 -> ONE
            exponent > 0 -> of(num.pow(exponent), den.pow(exponent))
            else -> of(den.pow(-exponent), num.pow(-exponent))
        }

        // Prints '7' for integers and '-1/2' for fractions, with the sign always on the numerator.
        override fun toString(): String = if (isInteger) num.toString() else "$num/$den"

        companion object {
            val ZERO = Rational(BigInteger.ZERO, BigInteger.ONE)
            val ONE = Rational(BigInteger.ONE, BigInteger.ONE)

            /** Normalised construction: sign in the numerator, gcd divided out. */
            fun of(numerator: BigInteger, denominator: BigInteger): Rational {
                // Normal form: den > 0 and gcd(num, den) = 1, which the equality-sensitive checks
                // such as isInteger and isZero rely on.
                require(denominator.signum() != 0) { "denominator must not be zero" }
                var n = numerator
                var d = denominator
                // A negative denominator moves its sign to the numerator: 3/-6 becomes -3/6 and
                // then -1/2.
                if (d.signum() < 0) {
                    n = n.negate()
                    d = d.negate()
                }
                // BigInteger.gcd is never negative and gcd(0, d) is d, which reduces any zero to
                // 0/1.
                val g = n.gcd(d)
                if (g > BigInteger.ONE) {
                    n = n.divide(g)
                    d = d.divide(g)
                }
                return Rational(n, d)
            }

            /** Exact conversion of a decimal literal (`1.25` -> `5/4`). */
            fun parse(text: String): Rational? {
                // BigDecimal parses plain and scientific literals; the unscaled value over
                // 10^scale is the exact fraction, e.g. '1.25' is 125 with scale 2, so 125/100 =
                // 5/4.
                return try {
                    val decimal = BigDecimal(text)
                    val unscaled = decimal.unscaledValue()
                    val scale = decimal.scale()
                    if (scale >= 0) {
                        of(unscaled, BigInteger.TEN.pow(scale))
                    } else {
                        of(unscaled.multiply(BigInteger.TEN.pow(-scale)), BigInteger.ONE)
                    }
                } catch (e: NumberFormatException) {
                    // Unparseable text yields null, which the evaluators treat as non-exact.
                    null
                }
            }
        }
    }

    // -- Tokenizer ----------------------------------------------------------

    private enum class Tok { NUM, IDENT, OP, LPAREN, RPAREN, COMMA, ASSIGN, EOF }

    /**
     * text holds the operator or literal; EOF has empty text, which error messages replace with
     * the type name.
     */
    private data class Token(val type: Tok, val text: String = "")

    private class Lexer(private val s: String) {
        /**
         * Cursor into s; each branch of the loop advances it by the characters it consumes.
         */
        private var i = 0

        fun tokenize(): List<Token> {
            val out = ArrayList<Token>()
            while (i < s.length) {
                val c = s[i]
                // Branch order matters: π counts as a letter for isLetter, so it is excluded from
                // identifiers and mapped by its own branch, and '**' is tested before the
                // single-character set, where it would lex as two '*' tokens; '.5' starts a number
                // only when a digit follows the dot.
                when {
                    c.isWhitespace() -> i++
                    c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) ->
                        out.add(readNumber())
                    (c.isLetter() && c != 'π') || c == '_' -> out.add(readIdent())
                    // '**' is rewritten to '^', so 2**10 parses like 2^10.
                    c == '*' && i + 1 < s.length && s[i + 1] == '*' -> {
                        out.add(Token(Tok.OP, "^"))
                        i += 2
                    }
                    c == '(' -> { out.add(Token(Tok.LPAREN, "(")); i++ }
                    c == ')' -> { out.add(Token(Tok.RPAREN, ")")); i++ }
                    c == ',' -> { out.add(Token(Tok.COMMA, ",")); i++ }
                    // Unicode multiplication, division and minus signs map to the ASCII operators;
                    // √, π and ∞ become the identifiers sqrt, pi and inf, so √(9) parses as a
                    // call.
                    c == '×' || c == '·' || c == '⋅' -> { out.add(Token(Tok.OP, "*")); i++ }
                    c == '÷' -> { out.add(Token(Tok.OP, "/")); i++ }
                    c == '−' -> { out.add(Token(Tok.OP, "-")); i++ }
                    c == '√' -> { out.add(Token(Tok.IDENT, "sqrt")); i++ }
                    c == 'π' -> { out.add(Token(Tok.IDENT, "pi")); i++ }
                    c == '∞' -> { out.add(Token(Tok.IDENT, "inf")); i++ }
                    // Remaining ASCII operators each become one OP token; '=' gets its own type so
                    // the parser can detect assignments.
                    c in "+-*/%^!" -> { out.add(Token(Tok.OP, c.toString())); i++ }
                    c == '=' -> { out.add(Token(Tok.ASSIGN, "=")); i++ }
                    else -> throw MathException("Unexpected character '$c'")
                }
            }
            // The EOF sentinel guarantees that an IDENT is always followed by another token, which
            // parse() relies on when it reads tokens[pos + 1].
            out.add(Token(Tok.EOF))
            return out
        }

        private fun readNumber(): Token {
            // NUMBER is anchored at the start of the remaining text, and the calling branch
            // guarantees a digit or '.digit' here. An exponent is only taken with digits, so '2e'
            // lexes as 2 followed by the identifier e, while '2e3' is 2000.
            val m = NUMBER.find(s.substring(i))
                ?: throw MathException("Invalid number")
            i += m.value.length
            return Token(Tok.NUM, m.value)
        }

        private fun readIdent(): Token {
            val start = i
            // Digits and underscores are allowed after the first character, so 'x2' is one name,
            // while '2x' lexes as 2 and x and is multiplied implicitly.
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            return Token(Tok.IDENT, s.substring(start, i))
        }

        companion object {
            /**
             * Integer, decimal or leading-dot mantissa with an optional signed exponent; a
             * trailing dot as in '1.' is not part of the match, and the leftover '.' then fails as
             * an unexpected character.
             */
            private val NUMBER = Regex("^(\\d+(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?")
        }
    }

    // -- AST ----------------------------------------------------------------

    private sealed interface Node {
        /**
         * Num keeps the literal text, so ExactEvaluator can parse it as an exact fraction and
         * NumericEvaluator as a Double.
         */
        data class Num(val text: String) : Node
        data class Const(val name: String) : Node
        /**
         * Var and Call names arrive lowercased from the parser.
         */
        data class Var(val name: String) : Node
        data class Neg(val child: Node) : Node
        /**
         * op is one of +, -, *, /, % or ^; implicit multiplication and infix 'mod' are folded into
         * '*' and '%' by the parser.
         */
        data class Bin(val op: String, val left: Node, val right: Node) : Node
        data class Call(val name: String, val args: List<Node>) : Node
        data class Factorial(val child: Node) : Node
    }

    /**
     * target is the lowercased name from a 'name =' prefix, or null for a plain expression.
     */
    private data class Statement(val target: String?, val expr: Node)

    /**
     * These names always parse as Const nodes and are refused as assignment targets.
     */
    private val CONSTANT_NAMES = setOf("pi", "e", "tau", "phi", "inf")

    private class AstParser(input: String) {
        private val tokens: List<Token> = Lexer(input).tokenize()
        private var pos = 0

        fun parse(): Statement {
            // optional binding prefix: IDENT '='
            val target = if (peek().type == Tok.IDENT && tokens[pos + 1].type == Tok.ASSIGN) {
                // An assignment needs IDENT followed by '=' at the very start; the name is
                // lowercased like every identifier, so 'H = 2' binds h.
                val name = next().text.lowercase()
                next() // '='
                if (name in CONSTANT_NAMES) {
                    throw MathException(
                        "'$name' is a constant and cannot be used as a variable name",
                    )
                }
                name
            } else {
                null
            }

            val expr = parseExpression()
            // A '=' left after the expression means an equation like 'x + 1 = 3'; a chained 'x = y
            // = 1' also ends here.
            if (peek().type == Tok.ASSIGN) {
                throw MathException(
                    "Equations cannot be solved here - use a variable assignment like " +
                        "'h = 21/cos(15*pi/180)^2' as the first entry and reference 'h' afterwards",
                )
            }
            // Leftover tokens, such as an unmatched ')', are reported by their text.
            if (peek().type != Tok.EOF) {
                val text = peek().text
                throw MathException("Unexpected token '${text.ifBlank { peek().type.name }}'")
            }
            return Statement(target, expr)
        }

        private fun peek(): Token = tokens[pos]
        private fun next(): Token = tokens[pos++]

        private fun isOp(vararg ops: String): Boolean {
            val t = peek()
            return t.type == Tok.OP && t.text in ops
        }

        /**
         * Lowest precedence: left-associative + and -, so 5-2-1 = (5-2)-1 = 2.
         */
        private fun parseExpression(): Node {
            var left = parseTerm()
            while (isOp("+", "-")) {
                val op = next().text
                left = Node.Bin(op, left, parseTerm())
            }
            return left
        }

        private fun parseTerm(): Node {
            var left = parseUnary()
            while (true) {
                val t = peek()
                when {
                    // *, / and % share one precedence level and associate left: 8/4/2 = (8/4)/2 =
                    // 1.
                    t.type == Tok.OP && (t.text == "*" || t.text == "/" || t.text == "%") -> {
                        next()
                        left = Node.Bin(t.text, left, parseUnary())
                    }
                    // 'mod' between operands is an infix alias for %, e.g. '7 mod 3'.
                    t.type == Tok.IDENT && t.text.equals("mod", ignoreCase = true) -> {
                        next()
                        left = Node.Bin("%", left, parseUnary())
                    }
                    // implicit multiplication: 8pi, 2(x+1), 3sin(x)
                    t.type == Tok.NUM || t.type == Tok.IDENT || t.type == Tok.LPAREN -> {
                        // Implicit multiplication sits at the same level as * and /, so '1/2x' is
                        // (1/2)*x and '2x^2' is 2*(x^2).
                        left = Node.Bin("*", left, parseUnary())
                    }
                    else -> return left
                }
            }
        }

        private fun parseUnary(): Node = when {
            // Unary minus wraps a whole power, so -2^2 is -(2^2) = -4; unary plus is simply
            // dropped.
            isOp("-") -> { next(); Node.Neg(parseUnary()) }
            isOp("+") -> { next(); parseUnary() }
            else -> parsePower()
        }

        // '^' right-associative and binding tighter than unary minus (like math)
        private fun parsePower(): Node {
            // The exponent is parsed by parseUnary, which recurses back into parsePower, making ^
            // right-associative (2^3^2 = 2^9 = 512) and allowing a signed exponent as in 2^-1.
            val base = parsePostfix()
            if (isOp("^")) {
                next()
                return Node.Bin("^", base, parseUnary())
            }
            return base
        }

        // factorial: n!
        private fun parsePostfix(): Node {
            // Postfix ! binds tighter than ^ and can repeat: 3!^2 = 36, 2^3! = 2^6 = 64, and 3!!
            // is (3!)! = 720.
            var node = parsePrimary()
            while (isOp("!")) {
                next()
                node = Node.Factorial(node)
            }
            return node
        }

        private fun parsePrimary(): Node {
            val t = peek()
            return when (t.type) {
                Tok.NUM -> { next(); Node.Num(t.text) }
                Tok.LPAREN -> {
                    next()
                    val inner = parseExpression()
                    expect(Tok.RPAREN)
                    inner
                }
                Tok.IDENT -> {
                    next()
                    // Lowercasing makes names case-insensitive: PI is the constant and Sin(x)
                    // calls sin.
                    val name = t.text.lowercase()
                    when {
                        // Constants win over calls, so 'e(2)' is the constant e times (2) by
                        // implicit multiplication.
                        name in CONSTANT_NAMES -> Node.Const(name)
                        // A following '(' makes a call; any other identifier, including a function
                        // name used bare, becomes a variable.
                        peek().type == Tok.LPAREN -> parseCall(name)
                        // bare identifier -> variable
                        else -> Node.Var(name)
                    }
                }
                else -> {
                    throw MathException("Unexpected token '${t.text.ifBlank { t.type.name }}'")
                }
            }
        }

        private fun parseCall(name: String): Node {
            expect(Tok.LPAREN)
            val args = ArrayList<Node>()
            // An empty argument list is accepted here; argument counts are only checked by
            // NumericEvaluator.
            if (peek().type != Tok.RPAREN) {
                args.add(parseExpression())
                while (peek().type == Tok.COMMA) {
                    next()
                    args.add(parseExpression())
                }
            }
            expect(Tok.RPAREN)
            return Node.Call(name, args)
        }

        private fun expect(type: Tok) {
            if (peek().type != type) {
                // Error messages name a missing ')' by its symbol and other expected types by
                // their enum name.
                val label = if (type == Tok.RPAREN) ")" else type.name
                throw MathException("Expected '$label'")
            }
            next()
        }
    }

    // -- Exact (rational) evaluator ----------------------------------------

    /**
     * Exact arithmetic over [Rational]. Only +, -, *, / by a non-zero value,
     * integer powers, integer %, factorials and sqrt of perfect squares are
     * supported — anything else (transcendental functions, constants) makes
     * the evaluator give up so the caller can fall back.
     */
    private class ExactEvaluator(private val scope: Scope) {
        /**
         * Integer exponents beyond ±1000 leave the exact stage so BigInteger powers stay bounded;
         * 2^2000 is then computed in doubles and overflows.
         */
        private val MAX_EXACT_EXPONENT = 1000

        fun eval(node: Node): Rational? = when (node) {
            is Node.Num -> Rational.parse(node.text)
            is Node.Const -> null // constants are never exact
            is Node.Var -> scope.exact(node.name)
            is Node.Neg -> eval(node.child)?.negate()
            is Node.Factorial -> factorialEval(node)
            is Node.Bin -> binary(node)
            is Node.Call -> if (node.name == "sqrt" && node.args.size == 1) {
                // sqrt stays exact only when numerator and denominator are both perfect squares,
                // e.g. sqrt(9/4) = 3/2; otherwise null sends the whole expression on to the later
                // stages.
                eval(node.args[0])?.let { sqrtExact(it) }
            } else {
                null
            }
        }

        private fun binary(node: Node.Bin): Rational? {
            // Both sides must be exact; one null child makes the whole node non-exact.
            val left = eval(node.left) ?: return null
            val right = eval(node.right) ?: return null
            // Returning null instead of failing lets the numeric stage report errors, so a zero
            // divisor here becomes 'division by zero' there.
            return when (node.op) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> if (right.isZero) null else left / right
                "^" -> {
                    // Fractional exponents such as 4^(1/2) are never attempted exactly.
                    if (!right.isInteger) {
                        null
                    } else {
                        val exp = right.num
                        when {
                            // Negative exponents invert, so 2^-3 = 1/8; 0^0 and zero to a negative
                            // power stay non-exact and go to the numeric stage.
                            exp.abs() > BigInteger.valueOf(MAX_EXACT_EXPONENT.toLong()) -> null
                            left.isZero && exp.signum() == 0 -> null // 0^0
                            left.isZero && exp.signum() < 0 -> null // 1/0
                            else -> left.pow(exp.toInt())
                        }
                    }
                }
                "%" -> {
                    // Only integer operands; BigInteger.remainder takes the dividend's sign, so -7
                    // % 3 = -1, the same as the Double % operator.
                    if (!left.isInteger || !right.isInteger || right.isZero) {
                        null
                    } else {
                        Rational.of(left.num.remainder(right.num), BigInteger.ONE)
                    }
                }
                else -> null
            }
        }

        private fun factorialEval(node: Node.Factorial): Rational? {
            // Factorials need a non-negative integer no larger than MAX_EXACT_FACTORIAL; anything
            // else returns null and is retried in doubles.
            val v = eval(node.child) ?: return null
            if (!v.isInteger) return null
            val n = v.num
            if (n.signum() < 0) return null
            if (n > BigInteger.valueOf(MAX_EXACT_FACTORIAL.toLong())) return null
            var result = BigInteger.ONE
            // The range 2..n is empty for 0 and 1, leaving result 1, so 0! = 1! = 1.
            for (i in 2..n.toInt()) {
                result = result.multiply(BigInteger.valueOf(i.toLong()))
            }
            return Rational.of(result, BigInteger.ONE)
        }

        /**
         * Declared after its use, but it is initialised during construction, before any eval call
         * can read it.
         */
        private val MAX_EXACT_FACTORIAL = 5000

        /** sqrt that stays exact only for perfect rationals (else null). */
        private fun sqrtExact(value: Rational): Rational? {
            // Since den is positive, a negative rational always has a negative numerator, so only
            // num needs checking.
            if (value.num.signum() < 0) return null
            val n = integerSqrt(value.num) ?: return null
            val d = integerSqrt(value.den) ?: return null
            return Rational.of(n, d)
        }

        private fun integerSqrt(x: BigInteger): BigInteger? {
            if (x.signum() < 0) return null
            // Binary search on [1, x] for an integer whose square equals x: for 49 the midpoints
            // are 25, 12, 6, 9, 7. It returns null when the range empties, e.g. for 50, and at
            // once for 0, where the range starts empty.
            var r = BigInteger.ONE
            var s = x
            while (r <= s) {
                val mid = r.add(s).shiftRight(1)
                val sq = mid.multiply(mid)
                when {
                    sq == x -> return mid
                    sq < x -> r = mid.add(BigInteger.ONE)
                    else -> s = mid.subtract(BigInteger.ONE)
                }
            }
            return null
        }
    }

    // -- Scope --------------------------------------------------------------

    /** Variable store shared between batch entries (exact + approximate). */
    class Scope {
        /**
         * A name lives in at most one map because each store removes it from the other, so a later
         * assignment switches a variable between exact and float.
         */
        private val exactValues = LinkedHashMap<String, Rational>()
        private val approxValues = LinkedHashMap<String, Double>()

        fun store(name: String, value: Rational) {
            approxValues.remove(name)
            exactValues[name] = value
        }

        fun store(name: String, value: Double) {
            exactValues.remove(name)
            approxValues[name] = value
        }

        /**
         * Returns null for float-bound names, which makes ExactEvaluator and SymbolicExpander
         * treat those variables as non-exact.
         */
        fun exact(name: String): Rational? = exactValues[name]

        /**
         * Falls back to converting an exact binding, e.g. 4/3 becomes 1.3333333333333333, so
         * NumericEvaluator and hasUnboundVariable see both kinds of binding.
         */
        fun numeric(name: String): Double? =
            approxValues[name] ?: exactValues[name]?.let { it.num.toDouble() / it.den.toDouble() }

        /**
         * Exact names come first, then float names, each in insertion order.
         */
        fun names(): Set<String> = LinkedHashSet<String>().apply {
            addAll(exactValues.keys)
            addAll(approxValues.keys)
        }
    }

    // -- Numeric (Double) evaluator ----------------------------------------

    private class NumericEvaluator(private val scope: Scope) {
        /**
         * Evaluates the tree recursively in Double; errors are thrown as MathException subclasses
         * rather than returned, so resolve can map the Domain and Indeterminate cases.
         */
        fun eval(node: Node): Double = when (node) {
            is Node.Num -> node.text.toDouble()
            is Node.Const -> constant(node.name)
            is Node.Var -> scope.numeric(node.name)
                ?: throw MathException(
                    "Unknown variable '${node.name}' - define it first with " +
                        "'${node.name} = expression' as an earlier entry of the same batch",
                )
            is Node.Neg -> -eval(node.child)
            is Node.Factorial -> factorial(eval(node.child))
            is Node.Bin -> binary(node)
            is Node.Call -> callNode(node)
        }

        /** Function call; for tan/cot/sec/csc exact poles are rejected instead
         *  of returning huge finite values caused by floating-point rounding. */
        private fun callNode(node: Node.Call): Double {
            // With x = a*pi + b (rational a, b as from linearPi) and b == 0:
            // tan/sec have cos zero  <=>  a is half an odd integer;
            // cot/csc have sin zero  <=>  a is an integer. With b != 0 x is
            // never a pole, since pi is irrational.
            if (node.name in RECIPROCAL_TRIG) {
                // Poles are found on the syntax tree, not the evaluated Double: PI/2 is not
                // exactly representable, so tan(pi/2) would otherwise yield about 1.6e16 instead
                // of an error.
                val arg = node.args.firstOrNull()
                // Example: tan(pi/2) has the linear form a = 1/2, b = 0, and 1/2 is a
                // half-integer, so a DomainException is thrown; tan(pi/2 + 1) has b = 1 and is
                // evaluated normally.
                val s = poleReason(node.name, arg)
                if (s != null) throw DomainException(s)
            }
            return call(node.name, node.args.map { eval(it) })
        }

        // -- Exact poles of the reciprocal trig functions -------------------

        private val RECIPROCAL_TRIG = setOf("tan", "cot", "sec", "csc")

        // Symbolic linear form x = a*pi + b with rational a, b.
        private data class LinPi(val a: Rational, val b: Rational)

        private fun poleReason(name: String, arg: Node?): String? {
            // With no argument or a non-linear one no pole is claimed; a wrong argument count is
            // reported later by call().
            val lin = arg?.let { linearPi(it) } ?: return null
            if (!lin.b.isZero) return null // x = a*pi + b with b != 0: never a pole
            return when (name) {
                "sec", "tan" -> if (isHalfInteger(lin.a)) {
                    "pole: cos is zero (x is an odd multiple of pi/2)"
                } else {
                    null
                }
                "cot", "csc" -> if (lin.a.isInteger) "pole: sin is zero (x is a multiple of pi)" else null
                else -> null
            }
        }

        /** True when value = m/2 with m odd (a = ±1/2 included). */
        private fun isHalfInteger(value: Rational): Boolean {
            // m/2 with m odd: doubling gives an integer while the value itself is not one; 3/2
            // doubles to 3 and qualifies, 1 doubles to 2 but is already an integer.
            val doubled = value + value
            return doubled.isInteger && !value.isInteger
        }

        // null when the argument is not linear in pi (or involves a function call)
        private fun linearPi(node: Node): LinPi? = when (node) {
            is Node.Num -> Rational.parse(node.text)?.let { LinPi(Rational.ZERO, it) }
            is Node.Const -> when (node.name) {
                "pi" -> LinPi(Rational.ONE, Rational.ZERO)
                "tau" -> LinPi(Rational.ONE + Rational.ONE, Rational.ZERO)
                else -> null // e/phi/inf are not rational multiples of pi
            }
            is Node.Var -> null // variables are not treated as multiples of pi
            is Node.Neg -> linearPi(node.child)?.let { LinPi(it.a.negate(), it.b.negate()) }
            is Node.Factorial, is Node.Call -> null
            is Node.Bin -> linearBin(node)
        }

        /**
         * Sums and differences of linear forms stay linear; a product needs one side free of pi
         * and a division a non-zero pure rational divisor, so 15*pi/180 reduces to a = 1/12, b =
         * 0.
         */
        private fun linearBin(node: Node.Bin): LinPi? {
            val l = linearPi(node.left) ?: return null
            val r = linearPi(node.right) ?: return null
            return when (node.op) {
                "+" -> LinPi(l.a + r.a, l.b + r.b)
                "-" -> LinPi(l.a - r.a, l.b - r.b)
                "*" -> when {
                    l.a.isZero -> LinPi(l.b * r.a, l.b * r.b)
                    r.a.isZero -> LinPi(r.b * l.a, r.b * l.b)
                    else -> null // pi^2 terms are not linear in pi
                }
                "/" -> if (r.a.isZero && !r.b.isZero) LinPi(l.a / r.b, l.b / r.b) else null
                else -> null // ^, % : not linear in pi
            }
        }

        /**
         * Both operands are evaluated before the operator is applied, so errors in either side
         * surface first.
         */
        private fun binary(node: Node.Bin): Double {
            val left = eval(node.left)
            val right = eval(node.right)
            return when (node.op) {
                "+" -> left + right
                "-" -> left - right
                "*" -> left * right
                "/" -> {
                    when {
                        // 0/0 is indeterminate and any other x/0 undefined; == compares Double
                        // values numerically here, so a divisor of -0.0 also counts as zero.
                        right == 0.0 && left == 0.0 -> throw IndeterminateException("0/0 is indeterminate")
                        right == 0.0 -> throw DomainException("division by zero")
                    }
                    left / right
                }
                "^" -> left.pow(right)
                "%" -> {
                    // Double % keeps the dividend's sign; the mod() function below shifts the
                    // result to the divisor's sign instead.
                    if (right == 0.0) throw DomainException("modulo by zero")
                    left % right
                }
                else -> throw MathException("Unknown operator '${node.op}'")
            }
        }

        /**
         * tau is 2π and phi is (1 + √5)/2; inf is positive infinity, which resolve reports as
         * undefined.
         */
        private fun constant(name: String): Double = when (name) {
            "pi" -> PI
            "tau" -> 2 * PI
            "e" -> E
            "phi" -> (1 + sqrt(5.0)) / 2
            "inf" -> Double.POSITIVE_INFINITY
            else -> throw MathException("Unknown name '$name'")
        }

        /**
         * Each function validates its own argument count; one-argument functions go through
         * singleArg, which throws a MathException naming the function.
         */
        private fun call(name: String, args: List<Double>): Double = when (name) {
            "sin" -> sin(singleArg(args, name))
            "cos" -> cos(singleArg(args, name))
            "tan" -> tan(singleArg(args, name))
            "cot" -> 1 / tan(singleArg(args, name))
            "sec" -> 1 / cos(singleArg(args, name))
            "csc" -> 1 / sin(singleArg(args, name))
            "asin", "arcsin" -> domainOne(name, args, -1.0, 1.0) { asin(it) }
            "acos", "arccos" -> domainOne(name, args, -1.0, 1.0) { acos(it) }
            "atan", "arctan" -> atan(singleArg(args, name))
            "sinh" -> sinh(singleArg(args, name))
            "cosh" -> cosh(singleArg(args, name))
            "tanh" -> tanh(singleArg(args, name))
            "asinh" -> asinh(singleArg(args, name))
            "acosh" -> {
                val v = singleArg(args, name)
                if (v < 1) throw DomainException("acosh requires an argument >= 1")
                acosh(v)
            }
            "atanh" -> {
                val v = singleArg(args, name)
                // Open interval: atanh of ±1 would be infinite, so both ends are rejected.
                if (v <= -1 || v >= 1) throw DomainException("atanh requires an argument in (-1, 1)")
                atanh(v)
            }
            "sqrt" -> {
                val v = singleArg(args, name)
                if (v < 0) throw DomainException("sqrt is not defined for negative numbers in the reals")
                sqrt(v)
            }
            "cbrt" -> cbrt(singleArg(args, name))
            "ln" -> {
                val v = singleArg(args, name)
                if (v <= 0) throw DomainException("ln requires a positive argument")
                ln(v)
            }
            "log" -> when (args.size) {
                // One argument gives the base-10 log; two arguments compute the log of args[0] to
                // base args[1] by change of base, e.g. log(8, 2) = ln 8 / ln 2 ≈ 3.
                1 -> {
                    if (args[0] <= 0) throw DomainException("log requires a positive argument")
                    log10(args[0])
                }
                2 -> {
                    if (args[0] <= 0) throw DomainException("log requires a positive argument")
                    // Base 1 is rejected because ln 1 = 0 would make the quotient divide by zero.
                    if (args[1] <= 0 || args[1] == 1.0) {
                        throw DomainException("Invalid logarithm base")
                    }
                    ln(args[0]) / ln(args[1])
                }
                else -> throw MathException("log expects 1 or 2 arguments, got ${args.size}")
            }
            "log2" -> {
                val v = singleArg(args, name)
                if (v <= 0) throw DomainException("log2 requires a positive argument")
                log2(v)
            }
            "log10" -> {
                val v = singleArg(args, name)
                if (v <= 0) throw DomainException("log10 requires a positive argument")
                log10(v)
            }
            "exp" -> exp(singleArg(args, name))
            "abs" -> abs(singleArg(args, name))
            "sign" -> sign(singleArg(args, name))
            "floor" -> floor(singleArg(args, name))
            "ceil" -> ceil(singleArg(args, name))
            "round" -> if (args.size == 2) {
                // The digit count is truncated and used as a power-of-ten scale, so round(3.14159,
                // 2) is round(314.159)/100 = 3.14 and round(1234, -2) is 1200; kotlin.math.round
                // breaks ties to even, so round(2.5) is 2.
                val digits = args[1].toInt()
                val factor = 10.0.pow(digits.toDouble())
                round(args[0] * factor) / factor
            } else {
                round(singleArg(args, name))
            }
            "gcd" -> gcdOf(args)
            "lcm" -> lcmOf(args)
            "min" -> if (args.isEmpty()) {
                throw MathException("min expects at least 1 argument")
            } else {
                args.min()
            }
            "max" -> if (args.isEmpty()) {
                throw MathException("max expects at least 1 argument")
            } else {
                args.max()
            }
            "pow" -> {
                // two() only checks that exactly two arguments were given.
                two(name, args)
                args[0].pow(args[1])
            }
            "hypot" -> {
                two(name, args)
                hypot(args[0], args[1])
            }
            "mod" -> {
                two(name, args)
                // mod moves the result to the divisor's sign: for mod(-7, 3), d = -1 has a
                // different sign from 3, so 3 is added, giving 2.
                if (args[1] == 0.0) throw DomainException("modulo by zero")
                val d = args[0] % args[1]
                if (d != 0.0 && sign(d) != sign(args[1])) d + args[1] else d
            }
            else -> throw MathException("Unknown function '$name'")
        }

        private fun domainOne(
            name: String,
            args: List<Double>,
            lo: Double,
            hi: Double,
            fn: (Double) -> Double,
        ): Double {
            // NaN fails every comparison, so it is tested explicitly to raise a domain error
            // instead of being passed on.
            if (args.size != 1) throw MathException("$name expects exactly 1 argument, got ${args.size}")
            val v = args[0]
            if (v < lo || v > hi || v.isNaN()) throw DomainException("$name requires an argument in [$lo, $hi]")
            return fn(v)
        }

        private fun two(name: String, args: List<Double>): Double {
            if (args.size != 2) throw MathException("$name expects exactly 2 arguments, got ${args.size}")
            return args[0]
        }

        private fun factorial(value: Double): Double {
            // The same explicit NaN test; non-integers such as 2.5 are rejected as arguments.
            if (value.isNaN() || value < 0 || value != floor(value)) {
                throw DomainException("Factorial requires a non-negative integer")
            }
            // 170! (about 7.3e306) is the largest factorial a Double can hold, so larger inputs
            // return infinity directly, which resolve reports as undefined.
            if (value > 170) return Double.POSITIVE_INFINITY
            var result = 1.0
            for (i in 2..value.toInt()) result *= i.toDouble()
            return result
        }

        private fun gcdOf(args: List<Double>): Double {
            if (args.isEmpty()) throw MathException("gcd expects at least 1 argument")
            // Each argument must be a whole, finite number before the list is folded pairwise with
            // Euclid's algorithm.
            val nums = args.map { requireInteger(it, "gcd") }
            return nums.reduce { a, b -> gcd(a, b) }.toDouble()
        }

        private fun lcmOf(args: List<Double>): Double {
            if (args.isEmpty()) throw MathException("lcm expects at least 1 argument")
            val nums = args.map { requireInteger(it, "lcm") }
            // lcm(a, b) = a / gcd(a, b) * b in BigInteger, dividing first to keep the product
            // small: lcm(4, 6) = 4 / 2 * 6 = 12; a zero argument makes the result 0.
            return nums.map { BigInteger.valueOf(it) }.reduce { a, b ->
                if (a.signum() == 0 || b.signum() == 0) {
                    BigInteger.ZERO
                } else {
                    a.divide(a.gcd(b)).multiply(b).abs()
                }
            }.toDouble()
        }

        private fun requireInteger(value: Double, name: String): Long {
            // NaN fails value == floor(value) and is rejected there; infinity equals its own
            // floor, hence the separate check.
            if (value != floor(value) || value.isInfinite()) {
                throw DomainException("$name requires integer arguments")
            }
            return value.toLong()
        }

        private fun gcd(a: Long, b: Long): Long {
            // Euclid's algorithm on absolute values, so gcd(-12, 18) = 6 and gcd(0, n) = |n|.
            var x = abs(a)
            var y = abs(b)
            while (y != 0L) {
                val t = x % y
                x = y
                y = t
            }
            return x
        }

        private fun singleArg(args: List<Double>, name: String): Double {
            if (args.size != 1) throw MathException("$name expects exactly 1 argument, got ${args.size}")
            return args[0]
        }
    }

    // -- Symbolic polynomial engine ----------------------------------------

    /**
     * A product of variables raised to non-negative integer powers, e.g.
     * `h^2*k` — stored as a name -> exponent map; the empty map is the
     * constant monomial.
     */
    private data class Monomial(val powers: Map<String, Int>) {
        /**
         * Exponents of shared variables add: h^2 times h*k gives h^3*k. Monomial equality compares
         * the maps by content, so h*k and k*h are the same Poly key.
         */
        fun times(other: Monomial): Monomial {
            val merged = LinkedHashMap(powers)
            for ((name, exponent) in other.powers) {
                merged[name] = (merged[name] ?: 0) + exponent
            }
            return Monomial(merged)
        }

        /**
         * Scales every exponent: (h^2*k)^3 = h^6*k^3.
         */
        fun pow(exponent: Int): Monomial = Monomial(powers.mapValues { it.value * exponent })

        /**
         * Total degree, used to order the terms when a Poly is printed.
         */
        fun degree(): Int = powers.values.sum()

        /**
         * Variables print sorted by name, so a monomial always prints the same way: {k=1, h=2}
         * becomes 'h^2*k'; the constant monomial prints as an empty string.
         */
        fun format(): String = powers.entries.sortedWith(MonomialFormatSortedByComparator<Any>()).joinToString("*") { (name, e) ->
            if (e == 1) name else "$name^$e"
        }

        companion object {
            val ONE = Monomial(emptyMap())
            fun of(name: String, exponent: Int): Monomial = Monomial(mapOf(name to exponent))
        }
    }

    /** Sortiert Einträge aufsteigend nach ihrem Schlüssel (Variablenname). */
    private class MonomialFormatSortedByComparator<T> : Comparator<Map.Entry<String, *>> {
        override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
            // Ascending by variable name.
            return compareValues(a.key, b.key)
        }
    }

    /** Sortiert Einträge absteigend nach dem Grad ihres Monoms. */
    private class PolyFormatCompareByDescendingComparator<T> : Comparator<Map.Entry<Monomial, *>> {
        override fun compare(a: Map.Entry<Monomial, *>, b: Map.Entry<Monomial, *>): Int {
            // Arguments are swapped so that a higher total degree sorts first.
            return compareValues(b.key.degree(), a.key.degree())
        }
    }

    /** Bei Gleichstand des vorigen Vergleichs wird nach der Textform des Monoms sortiert. */
    private class PolyFormatThenByComparator<T>(
        private val thenByComparator: Comparator<Map.Entry<Monomial, *>>
    ) : Comparator<Map.Entry<Monomial, *>> {
        override fun compare(a: Map.Entry<Monomial, *>, b: Map.Entry<Monomial, *>): Int {
            val previousCompare = thenByComparator.compare(a, b)
            // Ties fall back to the printed form, making the order deterministic; among degree-2
            // terms 'h*k' sorts before 'h^2' because '*' precedes '^' in character order.
            return if (previousCompare != 0) previousCompare else compareValues(a.key.format(), b.key.format())
        }
    }

    /** Multivariate polynomial over ℚ in several free variables. */
    private class Poly private constructor(private val terms: Map<Monomial, Rational>) {
        /** The constant value when the polynomial has no free variables. */
        val constantValue: Rational?
            get() = when {
                // Terms never hold zero coefficients, since plus, times and constant drop them, so
                // an empty map means 0 and a single entry on the empty monomial is a plain number;
                // anything else still contains variables.
                terms.isEmpty() -> Rational.ZERO
                terms.size == 1 && terms.keys.first().powers.isEmpty() -> terms.values.first()
                else -> null
            }

        /**
         * Negating non-zero coefficients keeps them non-zero, so no cleanup is needed.
         */
        fun negate(): Poly = Poly(terms.mapValues { it.value.negate() })

        operator fun plus(other: Poly): Poly {
            // Coefficients of equal monomials add and cancelled terms are removed: (h + 1) + (1 -
            // h) leaves only the constant 2.
            val result = LinkedHashMap(terms)
            for ((monomial, coefficient) in other.terms) {
                val sum = (result[monomial] ?: Rational.ZERO) + coefficient
                if (sum.isZero) result.remove(monomial) else result[monomial] = sum
            }
            return Poly(result)
        }

        operator fun minus(other: Poly): Poly = plus(other.negate())

        operator fun times(other: Poly): Poly {
            val result = LinkedHashMap<Monomial, Rational>()
            // Every pair of terms is multiplied, and products landing on the same monomial
            // accumulate, so in (h + 1)*(h - 1) the +h and -h cancel and h^2 - 1 remains.
            for ((ma, ca) in terms) {
                for ((mb, cb) in other.terms) {
                    val monomial = ma.times(mb)
                    val product = (result[monomial] ?: Rational.ZERO) + (ca * cb)
                    if (product.isZero) result.remove(monomial) else result[monomial] = product
                }
            }
            return Poly(result)
        }

        /** Division by a non-zero scalar keeps exactness; else null. */
        fun divide(divisor: Rational): Poly? {
            // A non-zero divisor keeps every coefficient non-zero, preserving the no-zero-terms
            // rule.
            if (divisor.isZero) return null
            return Poly(terms.mapValues { it.value / divisor })
        }

        fun pow(exponent: Int): Poly {
            // Square-and-multiply over the exponent's bits: for 5 (binary 101) the result takes p,
            // the base squares to p^2 and then p^4, and the last bit multiplies in p^4, giving
            // p^5; exponent 0 returns the constant 1.
            var result = constant(Rational.ONE)
            var base = this
            var remaining = exponent
            while (remaining > 0) {
                if ((remaining and 1) == 1) result = result * base
                base = base * base
                remaining = remaining shr 1
            }
            return result
        }

        /** Pretty printing: descending total degree, then lexicographic. */
        fun format(): String {
            if (terms.isEmpty()) return "0"
            val sorted = terms.entries.sortedWith(
                PolyFormatThenByComparator<Any>(PolyFormatCompareByDescendingComparator<Any>()),
            )
            val sb = StringBuilder()
            sorted.forEachIndexed { index, entry ->
                val coefficient = entry.value
                // Signs are pulled out of the coefficients so terms join with ' + ' or ' - ' and
                // only a negative leading term gets a bare '-': h^2 - 3h + 2 prints as 'h^2 - 3*h
                // + 2'.
                val negative = coefficient.num.signum() < 0
                val magnitude = if (negative) coefficient.negate() else coefficient
                val body = formatTerm(magnitude, entry.key)
                if (index == 0) {
                    if (negative) sb.append('-')
                    sb.append(body)
                } else {
                    if (negative) sb.append(" - ") else sb.append(" + ")
                    sb.append(body)
                }
            }
            return sb.toString()
        }

        private fun formatTerm(coefficient: Rational, monomial: Monomial): String {
            val variables = monomial.format()
            // A constant term prints its coefficient alone, a unit coefficient is omitted, and
            // fractions print as e.g. '1/2*h'.
            if (variables.isEmpty()) return coefficient.toString()
            return if (isOne(coefficient)) variables else "$coefficient*$variables"
        }

        /**
         * Applied to the magnitude, so a coefficient of -1 also disappears: '-h' rather than
         * '-1*h'.
         */
        private fun isOne(value: Rational): Boolean =
            value.num == BigInteger.ONE && value.den == BigInteger.ONE

        companion object {
            val ZERO = Poly(emptyMap())

            /**
             * Zero maps to the empty polynomial, so no zero coefficient ever enters terms.
             */
            fun constant(value: Rational): Poly =
                if (value.isZero) ZERO else Poly(mapOf(Monomial.ONE to value))

            fun variable(name: String): Poly = Poly(mapOf(Monomial.of(name, 1) to Rational.ONE))
        }
    }

    /** Symbolic expansion: converts the AST into a [Poly] in free variables. */
    private object SymbolicExpander {
        // keep expansion bounded
        private const val MAX_EXPONENT = 64

        /** Returns null when the expression leaves the polynomial fragment. */
        fun expand(node: Node, scope: Scope): Poly? = when (node) {
            is Node.Num -> Rational.parse(node.text)?.let { Poly.constant(it) }
            is Node.Const -> null // transcendental constants
            is Node.Var -> {
                // Exactly bound names become numbers; float-bound names abort the expansion, since
                // a Double cannot be an exact coefficient; only unbound names become variables.
                val exact = scope.exact(node.name) // exact bindings become constants
                when {
                    exact != null -> Poly.constant(exact)
                    scope.numeric(node.name) != null -> null // float binding: no exact variable
                    else -> Poly.variable(node.name)
                }
            }
            is Node.Neg -> expand(node.child, scope)?.negate()
            is Node.Factorial -> null
            is Node.Call -> null // functions of free variables are not polynomials
            is Node.Bin -> expandBin(node, scope)
        }

        private fun expandBin(node: Node.Bin, scope: Scope): Poly? = when (node.op) {
            "+" -> combine(expand(node.left, scope), expand(node.right, scope)) { a, b -> a + b }
            "-" -> combine(expand(node.left, scope), expand(node.right, scope)) { a, b -> a - b }
            "*" -> combine(expand(node.left, scope), expand(node.right, scope)) { a, b -> a * b }
            "/" -> {
                val numerator = expand(node.left, scope) ?: return null
                // The divisor must reduce to a plain number: (h^2 + h)/2 expands, but anything
                // divided by h returns null.
                val divisor = expand(node.right, scope)?.constantValue ?: return null
                numerator.divide(divisor) // divides every term when divisor is a non-zero constant, else null.
            }
            "^" -> {
                val base = expand(node.left, scope) ?: return null
                // The exponent must be a constant non-negative integer up to MAX_EXPONENT (64), so
                // (1+h)^65 and h^(1/2) are both rejected.
                val exponent = expand(node.right, scope)?.constantValue ?: return null
                when {
                    !exponent.isInteger -> null // fractional powers are not polynomial
                    exponent.num.signum() < 0 -> null // no Laurent polynomials
                    exponent.num > BigInteger.valueOf(MAX_EXPONENT.toLong()) -> null
                    else -> base.pow(exponent.num.toInt())
                }
            }
            else -> null
        }

        /**
         * Null from either side propagates, so one non-polynomial subterm rejects the whole
         * expression.
         */
        private fun combine(a: Poly?, b: Poly?, op: (Poly, Poly) -> Poly): Poly? =
            if (a != null && b != null) op(a, b) else null
    }

    // -- Helpers ------------------------------------------------------------

    /** True if any [Node.Var] in the expression is not bound in the scope. */
    private fun hasUnboundVariable(node: Node, scope: Scope): Boolean = when (node) {
        is Node.Var -> scope.numeric(node.name) == null
        is Node.Num, is Node.Const -> false
        is Node.Neg -> hasUnboundVariable(node.child, scope)
        is Node.Bin -> hasUnboundVariable(node.left, scope) ||
            hasUnboundVariable(node.right, scope)
        is Node.Call -> node.args.any { hasUnboundVariable(it, scope) }
        is Node.Factorial -> hasUnboundVariable(node.child, scope)
    }

    /** Evaluation output: the numeric value plus the normalised expression. */
    data class Result(val value: Double, val expression: String)
}
