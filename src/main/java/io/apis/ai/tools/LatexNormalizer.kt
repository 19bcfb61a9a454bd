package io.apis.ai.tools

/**
 * Turns LaTeX math (and Markdown math delimiters) into the plain infix syntax [MathResolver]
 * parses: `\frac{1}{2}` -> `((1)/(2))`, `\sqrt[3]{27}` -> `cbrt(27)`, `\sin(\pi/2)` ->
 * `sin(( pi /2))`. Plain infix input passes through unchanged apart from braces becoming
 * parentheses. An unsupported command throws [IllegalArgumentException].
 */
internal object LatexNormalizer {

    private val FUNCTIONS = setOf(
        "sin", "cos", "tan", "cot", "sec", "csc", "arcsin", "arccos", "arctan",
        "sinh", "cosh", "tanh", "ln", "log", "exp", "min", "max", "gcd",
    )
    private val CONSTANTS = mapOf("pi" to "pi", "tau" to "tau", "phi" to "phi", "varphi" to "phi", "infty" to "inf")
    private val SPACES = setOf(",", ";", ":", "!", " ", "quad", "qquad")
    private val TEXT_WRAPPERS = setOf("mathrm", "text", "textrm", "mathit", "mathbf")
    private val SIZERS = setOf("big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr")

    fun toInfix(raw: String): String = Converter(stripDelimiters(raw.trim())).convertAll()

    private fun stripDelimiters(s: String): String {
        for ((open, close) in listOf("$$" to "$$", "$" to "$", "\\[" to "\\]", "\\(" to "\\)")) {
            if (s.length >= open.length + close.length && s.startsWith(open) && s.endsWith(close)) {
                return s.substring(open.length, s.length - close.length).trim()
            }
        }
        return s
    }

    private class Converter(private val s: String) {
        private var i = 0
        private var openBars = 0

        fun convertAll(): String {
            val out = convert(untilBrace = false)
            if (i < s.length) throw IllegalArgumentException("Unbalanced braces in '$s'")
            return out.trim()
        }

        /** Converts up to the closing '}' of the current group (consumed) or the end of input. */
        private fun convert(untilBrace: Boolean): String {
            val out = StringBuilder()
            while (i < s.length) {
                val c = s[i]
                when {
                    c == '}' -> {
                        if (!untilBrace) return out.toString()
                        i++
                        return out.toString()
                    }
                    c == '{' -> { i++; out.append('(').append(convert(untilBrace = true)).append(')') }
                    c == '\\' -> out.append(command())
                    c == '^' -> { i++; out.append('^').append(script()) }
                    c == '_' -> { i++; out.append('_').append(script().filter { it.isLetterOrDigit() }) }
                    c == '|' -> { i++; out.append(bar()) }
                    c == '[' -> { i++; out.append('(') }
                    c == ']' -> { i++; out.append(')') }
                    c == '~' -> { i++; out.append(' ') }
                    else -> { i++; out.append(c) }
                }
            }
            if (untilBrace) throw IllegalArgumentException("Unbalanced braces in '$s'")
            return out.toString()
        }

        /** A bare '|' opens abs( on odd and closes it on even occurrences. */
        private fun bar(): String = if (openBars % 2 == 0) { openBars++; "abs(" } else { openBars--; ")" }

        /** Superscript or subscript: a braced group, or a single character as in LaTeX (`x^2`). */
        private fun script(): String {
            skipSpaces()
            if (i >= s.length) throw IllegalArgumentException("Missing exponent in '$s'")
            return when (s[i]) {
                '{' -> { i++; "(" + convert(untilBrace = true) + ")" }
                '\\' -> "(" + command() + ")"
                else -> s[i++].toString()
            }
        }

        /** A command argument: a braced group, one command or one character (`\frac12`). */
        private fun argument(): String {
            skipSpaces()
            if (i >= s.length) throw IllegalArgumentException("Missing argument in '$s'")
            return when (s[i]) {
                '{' -> { i++; convert(untilBrace = true) }
                '\\' -> command()
                else -> s[i++].toString()
            }
        }

        private fun command(): String {
            i++ // backslash
            val start = i
            while (i < s.length && s[i].isLetter()) i++
            if (i == start && i < s.length) i++ // single-character command such as \, or \{
            val name = s.substring(start, i)
            return when {
                name in SPACES -> " "
                name == "{" -> "("
                name == "}" -> ")"
                name == "frac" || name == "dfrac" || name == "tfrac" -> {
                    val numerator = argument()
                    val denominator = argument()
                    "(($numerator)/($denominator))"
                }
                name == "sqrt" -> sqrt()
                name == "cdot" || name == "times" || name == "ast" -> "*"
                name == "div" -> "/"
                name == "mod" || name == "bmod" -> " mod "
                name == "left" -> leftDelimiter()
                name == "right" -> rightDelimiter()
                name in SIZERS -> ""
                name == "lvert" || name == "vert" && openBars % 2 == 0 -> { openBars++; "abs(" }
                name == "rvert" || name == "vert" -> { openBars--; ")" }
                name in CONSTANTS -> " ${CONSTANTS.getValue(name)} "
                name in TEXT_WRAPPERS -> " " + argument().trim() + " "
                name == "operatorname" -> function(argument().trim())
                name in FUNCTIONS -> function(name)
                else -> throw IllegalArgumentException("Unsupported LaTeX command '\\$name'")
            }
        }

        private fun sqrt(): String {
            skipSpaces()
            var index: String? = null
            if (i < s.length && s[i] == '[') {
                val close = s.indexOf(']', i)
                if (close < 0) throw IllegalArgumentException("Unclosed root index in '$s'")
                index = Converter(s.substring(i + 1, close)).convertAll()
                i = close + 1
            }
            val radicand = argument()
            return when (index?.trim()) {
                null, "2" -> "sqrt($radicand)"
                "3" -> "cbrt($radicand)"
                else -> "(($radicand)^(1/($index)))"
            }
        }

        private fun leftDelimiter(): String {
            skipSpaces()
            if (s.startsWith("\\lvert", i)) { i += 6; openBars++; return "abs(" }
            return when (s.getOrNull(i)) {
                '|' -> { i++; openBars++; "abs(" }
                '.' -> { i++; "" }
                else -> ""
            }
        }

        private fun rightDelimiter(): String {
            skipSpaces()
            if (s.startsWith("\\rvert", i)) { i += 6; openBars--; return ")" }
            return when (s.getOrNull(i)) {
                '|' -> { i++; openBars--; ")" }
                '.' -> { i++; "" }
                else -> ""
            }
        }

        /**
         * A function command: `\log_{2}` becomes a two-argument log, `\sin^2 x` the power of the
         * call, and an argument without parentheses (`\sin x`, `\ln 2`) is wrapped in one.
         */
        private fun function(name: String): String {
            var base: String? = null
            var power: String? = null
            while (true) {
                skipSpaces()
                when {
                    s.startsWith("_", i) -> { i++; base = script() }
                    s.startsWith("^", i) -> { i++; power = script() }
                    else -> break
                }
            }
            skipSpaces()
            val arg = when {
                s.startsWith("\\left(", i) || s.startsWith("(", i) -> parenthesized()
                i < s.length -> argumentAtom()
                else -> throw IllegalArgumentException("Missing argument of '\\$name' in '$s'")
            }
            val call = if (base != null) "$name($arg, $base)" else "$name($arg)"
            return if (power != null) "($call)^$power" else " $call"
        }

        /** The text between balanced parentheses, converted, without the outer pair. */
        private fun parenthesized(): String {
            if (s.startsWith("\\left(", i)) i += 6 else i++
            val start = i
            var depth = 1
            while (i < s.length && depth > 0) {
                when {
                    s.startsWith("\\left(", i) -> { depth++; i += 6; continue }
                    s.startsWith("\\right)", i) -> { depth--; if (depth == 0) break; i += 7; continue }
                    s[i] == '(' -> depth++
                    s[i] == ')' -> { depth--; if (depth == 0) break }
                }
                i++
            }
            if (depth != 0) throw IllegalArgumentException("Unbalanced parentheses in '$s'")
            val inner = s.substring(start, i)
            i += if (s.startsWith("\\right)", i)) 7 else 1
            return Converter(inner).convertAll()
        }

        /** A number, a name, a braced group or one command as the argument of `\sin x`. */
        private fun argumentAtom(): String {
            val c = s[i]
            return when {
                c.isDigit() || c == '.' -> {
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                    s.substring(start, i)
                }
                c.isLetter() -> {
                    val start = i
                    while (i < s.length && s[i].isLetterOrDigit()) i++
                    s.substring(start, i)
                }
                else -> argument()
            }
        }

        private fun skipSpaces() {
            while (i < s.length && s[i].isWhitespace()) i++
        }
    }
}
