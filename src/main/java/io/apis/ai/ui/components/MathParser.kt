/*
 * Turns a LaTeX math string into a tree of MathNode values by recursive descent over one shared
 * cursor. parseSeq collects a run of nodes and attaches `^`/`_` scripts. parseAtom reads one
 * group, bracket, command or character, and parseCommand maps each backslash command to a node.
 * Braces and brackets that are never closed are tolerated rather than rejected. The private tables
 * below supply the Unicode text for symbols, delimiters, spacing and blackboard letters.
 */
package io.apis.ai.ui.components

/**
 * LaTeX 数式文字列を [MathNode] の木に変換する再帰下降パーサ。
 */
internal class MathParser(private val s: String) {
    /**
     * Cursor into s that every parse function reads and advances. It is never reset, so an
     * instance parses its input once; a second parse call starts where the first stopped and
     * returns an empty Seq.
     */
    private var pos = 0

    /**
     * The top level has no stop character. It still ends at the first `}` that closes no group, so
     * text after such a brace is not read.
     */
    fun parse(): MathNode = MathNode.Seq(parseSeq(stop = null, stopAtRight = false))

    /**
     * `stop` の文字、対応のない `}`、または（`stopAtRight` のとき）`\right` まで要素を読む。
     * `^`/`_` は直前の要素に上付き・下付きの添字を付ける。
     */
    private fun parseSeq(stop: Char?, stopAtRight: Boolean, otherStop: Char? = null): MutableList<MathNode> {
        val out = mutableListOf<MathNode>()
        while (pos < s.length) {
            val c = s[pos]
            // The stop test comes before any other check, so a closing `)` or `]` ends the group
            // instead of being read as a symbol.
            if (stop != null && c == stop) break
            // A bracket group may also close with the other bracket, as in the half-open `[0, 1)`.
            if (otherStop != null && c == otherStop) break
            // A `}` ends every sequence, including `(`/`[` groups and a `\sqrt` index, so a brace
            // always closes the innermost open `{`.
            if (c == '}') break
            // lookingAtCommand only matches a whole command name, so `\rightarrow` inside a
            // `\left...\right` pair is still read as an arrow.
            if (stopAtRight && lookingAtCommand("right")) break
            when (c) {
                '^', '_' -> {
                    // Only one atom becomes the script, so `x^12` raises just the 1 and the 2
                    // follows as a plain symbol.
                    pos++
                    val target = parseAtom()
                    // With no node before it, as in a leading `^2`, the script hangs on an empty
                    // Sym.
                    val base = out.removeLastOrNull() ?: MathNode.Sym("")
                    val script = base as? MathNode.Script
                    // A second script on a Script node fills its other slot: `x_1^2` becomes
                    // Script(x, sup 2, sub 1). A repeated `^` replaces the earlier superscript.
                    out += if (c == '^') {
                        script?.copy(sup = target) ?: MathNode.Script(base, target, null)
                    } else {
                        script?.copy(sub = target) ?: MathNode.Script(base, null, target)
                    }
                }
                /* 空白の後に `^`/`_` が続くなら空白を読み飛ばす。
                 * 直前が空の Sym なら空白は追加しない。 */
                ' ', '\t', '\n', '\r' -> {
                    // Looks past the whole whitespace run, so `a ^2` gives `a` the superscript
                    // instead of putting a space between them.
                    var j = pos
                    while (j < s.length && s[j].isWhitespace()) j++
                    if (j < s.length && (s[j] == '^' || s[j] == '_')) {
                        pos = j
                        continue
                    }
                    pos++
                    val last = out.lastOrNull()
                    // Otherwise each whitespace character adds its own space Sym, so `a  b` gets
                    // two.
                    if (last is MathNode.Sym && last.text.isEmpty()) continue
                    out += MathNode.Sym(" ")
                }
                else -> out += parseAtom()
            }
        }
        return out
    }

    private fun parseAtom(): MathNode {
        // Spaces are skipped here so that a script or command argument may follow after blanks, as
        // in `\frac 1 2`.
        skipSpaces()
        if (pos >= s.length) return MathNode.Sym("")
        return when (val c = s[pos]) {
            '{' -> {
                pos++
                val seq = MathNode.Seq(parseSeq('}', stopAtRight = false))
                // The `}` is consumed only if present, so `{a` at the end of input still yields a
                // group.
                if (pos < s.length && s[pos] == '}') pos++
                seq
            }
            '\\' -> parseCommand()
            '(' -> parseDelim('(', ')')
            '[' -> parseDelim('[', ']')
            else -> {
                pos++
                MathNode.Sym(charMap(c))
            }
        }
    }

    /** `(`/`[` で始まるグループを [MathNode.Delim] にする。閉じ括弧がなくても Delim にする。 */
    private fun parseDelim(open: Char, close: Char): MathNode {
        // Steps past the opening bracket, which parseAtom has already seen.
        pos++
        val other = if (close == ')') ']' else ')'
        val inner = MathNode.Seq(parseSeq(stop = close, stopAtRight = false, otherStop = other))
        // Keeps whichever bracket actually closed the group: `[0, 1)` gives Delim("[", …, ")").
        // Without one, `(a` still gets ")".
        val closing = if (pos < s.length && (s[pos] == close || s[pos] == other)) s[pos++] else close
        return MathNode.Delim(open.toString(), inner, closing.toString())
    }

    private fun parseCommand(): MathNode {
        // A backslash at the very end of the input yields an empty Sym.
        pos++ /* '\\' の消費. */
        if (pos >= s.length) return MathNode.Sym("")
        // A single non-letter after the backslash is a one-character command, such as `\,` or
        // `\{`, and reads no name.
        if (!s[pos].isLetter()) {
            return when (val c = s[pos]) {
                ',', ':', ';', ' ' -> {
                    pos++
                    MathNode.Sym(" ")
                }
                '!' -> {
                    pos++
                    MathNode.Sym("")
                }
                '\\' -> {
                    pos++ /* `\\`（改行）は空白として扱う. */
                    MathNode.Sym(" ")
                }
                else -> {
                    pos++
                    MathNode.Sym(charMap(c))
                }
            }
        }
        val start = pos
        // The name is the longest run of letters, so `\alpha2` reads the command `alpha` and
        // leaves the 2.
        while (pos < s.length && s[pos].isLetter()) pos++
        val cmd = s.substring(start, pos)

        // The two parseAtom calls run in argument order and read one atom each, so `\frac12`
        // becomes Frac(1, 2) and `\frac{a}{b}` reads both groups.
        return when (cmd) {
            "frac", "dfrac", "tfrac" -> MathNode.Frac(parseAtom(), parseAtom())
            "sqrt" -> {
                skipSpaces()
                var index: MathNode? = null
                // An optional index in square brackets comes before the radicand, as in
                // `\sqrt[3]{x}`.
                if (pos < s.length && s[pos] == '[') {
                    pos++
                    val seq = MathNode.Seq(parseSeq(stop = ']', stopAtRight = false))
                    if (pos < s.length && s[pos] == ']') pos++
                    index = seq
                }
                MathNode.Sqrt(parseAtom(), index)
            }
            "left" -> {
                val open = parseDelimiterToken()
                val inner = MathNode.Seq(parseSeq(stop = null, stopAtRight = true))
                // The inner sequence stopped either at `\right` or at the end of input or a stray
                // `}`; only the first case has a closing delimiter to read.
                val close = if (lookingAtCommand("right")) {
                    // Skips the backslash and the five letters before reading the delimiter.
                    pos += "\\right".length
                    parseDelimiterToken()
                } else {
                    "" /* 対応する \right がない場合は閉じ記号なし. */
                }
                MathNode.Delim(open, inner, close)
            }
            "right" -> MathNode.Sym(parseDelimiterToken()) /* 単独の \right は区切り記号だけを出す. */
            "begin", "end" -> {
                /* 環境名を読み飛ばす. */
                parseRawGroup()
                // Only the environment name in braces is consumed; the body that follows is parsed
                // as ordinary content.
                MathNode.Sym("")
            }

            "text",
            "operatorname",
            "mbox",
            -> MathNode.Sym(parseRawGroup())

            /* \mathbb{R} などは黒板太字の文字に置き換える. */
            "mathbb" -> {
                val raw = parseRawGroup()
                // Each character is mapped separately and characters without a table entry stay as
                // they are, so `\mathbb{R2x}` keeps nothing unmapped out of the result.
                MathNode.Sym(raw.map { BLACKBOARD[it] ?: it }.joinToString(""))
            }
            else -> when {
                // These switches read no argument, so `\big(` is followed by an ordinary `(`
                // group.
                cmd in STYLE_COMMANDS -> MathNode.Sym("")
                cmd in SPACING_COMMANDS -> MathNode.Sym(SPACING_COMMANDS.getValue(cmd))
                cmd == "hspace" -> {
                    parseRawGroup()
                    MathNode.Sym(" ")
                }
                cmd == "vspace" ||
                    cmd == "phantom" ||
                    cmd == "hphantom" ||
                    cmd == "vphantom" ||
                    cmd == "mspace" ||
                    cmd == "mkern" ||
                    cmd == "mskip"
                -> {
                    /* 引数を読み飛ばし、何も出さない. */
                    parseRawGroup()
                    MathNode.Sym("")
                }
                // The argument is parsed as math and returned in place of the command, so
                // `\vec{v}` shows just v.
                cmd in ONE_ARG_WRAPPERS -> parseAtom()
                cmd == "stackrel" || cmd == "overset" || cmd == "underset" -> {
                    val topFirst = parseAtom()
                    val bodyLater = parseAtom()
                    // The second argument is shown first and the first follows it:
                    // `\overset{!}{=}` gives = then !.
                    MathNode.Seq(listOf(bodyLater, topFirst))
                }
                else -> MathNode.Sym(MATH_SYMBOLS[cmd] ?: "") /* 未知のコマンドは何も出さない. */
            }
        }
    }

    /* `\left`/`\right` の後の区切り記号を読む。`.` は空の区切りになる. */
    private fun parseDelimiterToken(): String {
        skipSpaces()
        if (pos >= s.length) return ""
        // Backslash forms: a non-letter such as `\{` or `\|` is looked up by that character,
        // otherwise by the letter name, and an unknown name is returned as it stands.
        if (s[pos] == '\\') {
            pos++
            if (pos < s.length && !s[pos].isLetter()) {
                val c = s[pos++]
                return MATH_DELIMS[c.toString()] ?: c.toString()
            }
            val start = pos
            while (pos < s.length && s[pos].isLetter()) pos++
            val cmd = s.substring(start, pos)
            return MATH_DELIMS[cmd] ?: cmd
        }
        // A dot gives an empty delimiter, as `\left.` does in LaTeX.
        if (s[pos] == '.') {
            pos++
            return ""
        }
        return s[pos++].toString()
    }

    /** `{...}` 引数の生のテキスト（ネストした `{}` を含む）。`{` で始まらなければ1文字だけ読む。 */
    private fun parseRawGroup(): String {
        skipSpaces()
        // Without a brace only one character is taken and passed through charMap, so `\text x`
        // gives "x".
        if (pos >= s.length || s[pos] != '{') {
            return if (pos < s.length) charMap(s[pos++]) else ""
        }
        pos++
        val start = pos
        var depth = 1
        // Depth counts nesting, so `{a{b}c}` returns "a{b}c" and not "a{b".
        while (pos < s.length && depth > 0) {
            when (s[pos]) {
                '{' -> {
                    depth++
                    pos++
                }
                '}' -> {
                    // At the outer `}` the cursor stays on the brace, so the substring excludes it
                    // and the check below consumes it.
                    depth--
                    if (depth > 0) pos++
                }
                else -> pos++
            }
        }
        // If the braces never balance, the content runs to the end of the input.
        val content = s.substring(start, pos)
        if (pos < s.length && s[pos] == '}') pos++
        return content
    }

    private fun lookingAtCommand(name: String): Boolean {
        if (!s.startsWith("\\$name", pos)) return false
        // Index just past the name. The command matches only if the input ends there or the next
        // character is not a letter.
        val end = pos + 1 + name.length
        return end >= s.length || !s[end].isLetter()
    }

    private fun skipSpaces() {
        while (pos < s.length && s[pos].isWhitespace()) pos++
    }

    /**
     * Maps single characters that LaTeX gives another look, such as `'` to a prime, `*` to a
     * middle dot, and `&` and `~` to a space.
     */
    private fun charMap(c: Char): String = when (c) {
        '\'' -> "′"
        '*' -> "·"
        '&' -> " " /* 表の列区切りは空白として扱う. */
        '~' -> " "
        else -> c.toString()
    }
}

/** Commands that stand for one symbol, operator or function name. */
private val MATH_SYMBOLS: Map<String, String> = mapOf(
    // Greek
    "alpha" to "α", "beta" to "β", "gamma" to "γ", "delta" to "δ", "epsilon" to "ϵ", "varepsilon" to "ε",
    "zeta" to "ζ", "eta" to "η", "theta" to "θ", "vartheta" to "ϑ", "iota" to "ι", "kappa" to "κ",
    "lambda" to "λ", "mu" to "μ", "nu" to "ν", "xi" to "ξ", "omicron" to "ο", "pi" to "π", "varpi" to "ϖ",
    "rho" to "ρ", "varrho" to "ϱ", "sigma" to "σ", "varsigma" to "ς", "tau" to "τ", "upsilon" to "υ",
    "phi" to "ϕ", "varphi" to "φ", "chi" to "χ", "psi" to "ψ", "omega" to "ω",
    "Gamma" to "Γ", "Delta" to "Δ", "Theta" to "Θ", "Lambda" to "Λ", "Xi" to "Ξ", "Pi" to "Π",
    "Sigma" to "Σ", "Upsilon" to "Υ", "Phi" to "Φ", "Psi" to "Ψ", "Omega" to "Ω",
    // Operators
    "times" to "×", "cdot" to "·", "div" to "÷", "pm" to "±", "mp" to "∓", "ast" to "∗", "star" to "⋆",
    "circ" to "∘", "bullet" to "•", "oplus" to "⊕", "ominus" to "⊖", "otimes" to "⊗", "odot" to "⊙",
    "cap" to "∩", "cup" to "∪", "setminus" to "∖", "wedge" to "∧", "land" to "∧", "vee" to "∨",
    "lor" to "∨", "neg" to "¬", "lnot" to "¬",
    // Relations
    "leq" to "≤", "le" to "≤", "geq" to "≥", "ge" to "≥", "neq" to "≠", "ne" to "≠", "approx" to "≈",
    "equiv" to "≡", "sim" to "∼", "simeq" to "≃", "cong" to "≅", "propto" to "∝", "ll" to "≪",
    "gg" to "≫", "subset" to "⊂", "supset" to "⊃", "subseteq" to "⊆", "supseteq" to "⊇", "in" to "∈",
    "notin" to "∉", "ni" to "∋", "perp" to "⊥", "parallel" to "∥", "mid" to "∣", "coloneqq" to "≔",
    "doteq" to "≐", "prec" to "≺", "succ" to "≻", "models" to "⊨", "vdash" to "⊢",
    // Arrows
    "to" to "→", "rightarrow" to "→", "leftarrow" to "←", "gets" to "←", "leftrightarrow" to "↔",
    "Rightarrow" to "⇒", "Leftarrow" to "⇐", "Leftrightarrow" to "⇔", "implies" to "⟹", "iff" to "⟺",
    "impliedby" to "⟸", "mapsto" to "↦", "uparrow" to "↑", "downarrow" to "↓", "updownarrow" to "↕",
    "longrightarrow" to "⟶", "longleftarrow" to "⟵", "Longrightarrow" to "⟹", "Longleftarrow" to "⟸",
    "longmapsto" to "⟼", "hookrightarrow" to "↪", "nearrow" to "↗", "searrow" to "↘",
    "rightleftharpoons" to "⇌",
    // Large operators
    "sum" to "∑", "prod" to "∏", "coprod" to "∐", "int" to "∫", "iint" to "∬", "iiint" to "∭",
    "oint" to "∮", "bigcup" to "⋃", "bigcap" to "⋂", "bigoplus" to "⨁", "bigotimes" to "⨂",
    "bigvee" to "⋁", "bigwedge" to "⋀",
    // Miscellaneous
    "infty" to "∞", "partial" to "∂", "nabla" to "∇", "forall" to "∀", "exists" to "∃", "nexists" to "∄",
    "emptyset" to "∅", "varnothing" to "∅", "aleph" to "ℵ", "hbar" to "ℏ", "ell" to "ℓ", "Re" to "ℜ",
    "Im" to "ℑ", "wp" to "℘", "angle" to "∠", "triangle" to "△", "degree" to "°", "prime" to "′",
    "ldots" to "…", "cdots" to "⋯", "vdots" to "⋮", "ddots" to "⋱", "dots" to "…", "therefore" to "∴",
    "because" to "∵", "top" to "⊤", "bot" to "⊥", "checkmark" to "✓", "square" to "□", "Box" to "□",
    "langle" to "⟨", "rangle" to "⟩", "lceil" to "⌈", "rceil" to "⌉", "lfloor" to "⌊", "rfloor" to "⌋",
    "lbrace" to "{", "rbrace" to "}", "vert" to "|", "Vert" to "‖", "backslash" to "\\", "dagger" to "†",
    "S" to "§", "P" to "¶", "copyright" to "©", "surd" to "√", "flat" to "♭", "sharp" to "♯",
    // Function names
    "sin" to "sin", "cos" to "cos", "tan" to "tan", "cot" to "cot", "sec" to "sec", "csc" to "csc",
    "arcsin" to "arcsin", "arccos" to "arccos", "arctan" to "arctan", "sinh" to "sinh", "cosh" to "cosh",
    "tanh" to "tanh", "log" to "log", "ln" to "ln", "lg" to "lg", "exp" to "exp", "lim" to "lim",
    "liminf" to "lim inf", "limsup" to "lim sup", "max" to "max", "min" to "min", "sup" to "sup",
    "inf" to "inf", "det" to "det", "dim" to "dim", "ker" to "ker", "deg" to "deg", "gcd" to "gcd",
    "arg" to "arg", "Pr" to "Pr", "mod" to " mod ", "bmod" to " mod ", "pmod" to " mod ",
)

/** Delimiters after `\left` / `\right`, by command name or by the character after a backslash. */
private val MATH_DELIMS: Map<String, String> = mapOf(
    "{" to "{", "}" to "}", "|" to "‖", "langle" to "⟨", "rangle" to "⟩", "lbrace" to "{",
    "rbrace" to "}", "lceil" to "⌈", "rceil" to "⌉", "lfloor" to "⌊", "rfloor" to "⌋", "vert" to "|",
    "Vert" to "‖", "lvert" to "|", "rvert" to "|", "lVert" to "‖", "rVert" to "‖", "backslash" to "\\",
    "uparrow" to "↑", "downarrow" to "↓", "lbrack" to "[", "rbrack" to "]",
)

/** Size and style switches that draw nothing themselves. */
private val STYLE_COMMANDS: Set<String> = setOf(
    "displaystyle", "textstyle", "scriptstyle", "scriptscriptstyle", "limits", "nolimits",
    "big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr", "biggl", "biggr", "Biggl", "Biggr",
    "rm", "bf", "it", "sf", "tt", "cal", "normalsize", "small", "large", "Large", "nonumber", "notag",
)

/** Spacing commands and the space each stands for. */
private val SPACING_COMMANDS: Map<String, String> = mapOf(
    "quad" to "\u2003", "qquad" to "\u2003\u2003", "enspace" to "\u2002", "thinspace" to "\u2009",
    "medspace" to "\u205F", "thickspace" to "\u2005", "negthinspace" to "", "negmedspace" to "",
    "negthickspace" to "", "space" to " ", "nobreakspace" to "\u00A0",
)

/** Commands whose only effect is on their one argument's look; the argument is kept as is. */
private val ONE_ARG_WRAPPERS: Set<String> = setOf(
    "boxed", "underline", "overline", "widehat", "widetilde", "hat", "bar", "vec", "tilde", "dot",
    "ddot", "check", "breve", "acute", "grave", "mathring", "overbrace", "underbrace", "cancel", "bm",
    "textbf", "textit", "textrm", "textsf", "texttt", "textnormal", "emph", "mathop", "mathord",
    "mathbin", "mathrel", "pmb", "smash",
    // Math-mode font wrappers keep their argument as math, so `\mathbf{\alpha}` shows α.
    "mathrm", "mathbf", "boldsymbol", "mathit", "mathsf", "mathtt", "mathcal", "mathscr", "mathfrak",
    "mathnormal",
)

/** Blackboard-bold letters and digits for `\mathbb`. */
private val BLACKBOARD: Map<Char, String> = buildMap {
    // These letters are taken from this table rather than computed from the offsets below.
    val bmp = mapOf('C' to "ℂ", 'H' to "ℍ", 'N' to "ℕ", 'P' to "ℙ", 'Q' to "ℚ", 'R' to "ℝ", 'Z' to "ℤ")
    // Other capitals are offset from a fixed base code point by their distance from 'A', so 'B'
    // becomes 0x1D538 + 1. toChars is needed because these code points lie above 0xFFFF and take
    // two UTF-16 chars.
    for (c in 'A'..'Z') put(c, bmp[c] ?: String(Character.toChars(0x1D538 + (c - 'A'))))
    for (c in 'a'..'z') put(c, String(Character.toChars(0x1D552 + (c - 'a'))))
    // Digits follow the same pattern from their own base, so '0' maps to 0x1D7D8 itself.
    for (c in '0'..'9') put(c, String(Character.toChars(0x1D7D8 + (c - '0'))))
}
