package io.apis.ai.ui.components

/**
 * LaTeX 数式文字列を [MathNode] の木に変換する再帰下降パーサ。
 */
internal class MathParser(private val s: String) {
    private var pos = 0

    fun parse(): MathNode = MathNode.Seq(parseSeq(stop = null, stopAtRight = false))

    /**
     * `stop` の文字、対応のない `}`、または（`stopAtRight` のとき）`\right` まで要素を読む。
     * `^`/`_` は直前の要素に上付き・下付きの添字を付ける。
     */
    private fun parseSeq(stop: Char?, stopAtRight: Boolean): MutableList<MathNode> {
        val out = mutableListOf<MathNode>()
        while (pos < s.length) {
            val c = s[pos]
            if (stop != null && c == stop) break
            // A `}` is never consumed here. pos stays on it so the caller can match it.
            if (c == '}') break
            // Only `\left` sets stopAtRight, so its group ends where its `\right` begins.
            if (stopAtRight && lookingAtCommand("right")) break
            when (c) {
                '^', '_' -> {
                    pos++
                    val target = parseAtom()
                    // With nothing before `^` or `_`, the script hangs on an empty Sym, so a
                    // leading `^2` still becomes a Script.
                    val base = out.removeLastOrNull() ?: MathNode.Sym("")
                    // If the previous element is already a Script, the new index goes into it, so
                    // `x_1^2` becomes one Script holding both. A repeated `^` replaces the earlier
                    // sup.
                    val script = base as? MathNode.Script
                    out += if (c == '^') {
                        script?.copy(sup = target) ?: MathNode.Script(base, target, null)
                    } else {
                        script?.copy(sub = target) ?: MathNode.Script(base, null, target)
                    }
                }
                /* 空白の後に `^`/`_` が続くなら空白を読み飛ばす。
                 * 直前が空の Sym なら空白は追加しない。 */
                ' ', '\t', '\n', '\r' -> {
                    // Whitespace before `^` or `_` is dropped so that `x ^2` attaches to `x` and
                    // not to a space Sym.
                    var j = pos
                    while (j < s.length && s[j].isWhitespace()) j++
                    if (j < s.length && (s[j] == '^' || s[j] == '_')) {
                        pos = j
                        continue
                    }
                    pos++
                    val last = out.lastOrNull()
                    // No space is added after an empty Sym, such as the one left by `\!` or
                    // `\begin{...}`.
                    if (last is MathNode.Sym && last.text.isEmpty()) continue
                    out += MathNode.Sym(" ")
                }
                else -> out += parseAtom()
            }
        }
        return out
    }

    private fun parseAtom(): MathNode {
        skipSpaces()
        if (pos >= s.length) return MathNode.Sym("")
        return when (val c = s[pos]) {
            '{' -> {
                pos++
                val seq = MathNode.Seq(parseSeq('}', stopAtRight = false))
                // A missing closing brace is tolerated, and the group ends at the end of the
                // input.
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
        pos++
        val inner = MathNode.Seq(parseSeq(stop = close, stopAtRight = false))
        if (pos < s.length && s[pos] == close) pos++
        return MathNode.Delim(open.toString(), inner, close.toString())
    }

    private fun parseCommand(): MathNode {
        pos++ /* '\\' の消費. */
        if (pos >= s.length) return MathNode.Sym("")
        // A backslash followed by a non-letter is a one-character control symbol.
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
        while (pos < s.length && s[pos].isLetter()) pos++
        val cmd = s.substring(start, pos)

        return when (cmd) {
            "frac", "dfrac", "tfrac" -> MathNode.Frac(parseAtom(), parseAtom())
            "sqrt" -> {
                skipSpaces()
                var index: MathNode? = null
                // The optional `[n]` index is read before the radicand, as in `\sqrt[3]{x}`.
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
                val close = if (lookingAtCommand("right")) {
                    // This skips the backslash and the five letters, and the delimiter token comes
                    // next.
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
                MathNode.Sym("")
            }

            "text",
            "mathrm",
            "operatorname",
            "mbox",
            "mathbf",
            "boldsymbol",
            "mathit",
            "mathsf",
            "mathtt",
            "mathcal",
            "mathscr",
            "mathfrak",
            "mathnormal",
            -> MathNode.Sym(parseRawGroup())

            /* \mathbb{R} などは黒板太字の文字に置き換える. */
            "mathbb" -> {
                val raw = parseRawGroup()
                MathNode.Sym(raw.map { BLACKBOARD[it] ?: it }.joinToString(""))
            }
            else -> when {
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
                // These commands keep only their argument and drop the wrapping.
                cmd in ONE_ARG_WRAPPERS -> parseAtom()
                cmd == "stackrel" || cmd == "overset" || cmd == "underset" -> {
                    val topFirst = parseAtom()
                    val bodyLater = parseAtom()
                    // The first argument is the top and the second is the body. The output is the
                    // body followed by the top in a flat sequence.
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
        if (s[pos] == '\\') {
            pos++
            if (pos < s.length && !s[pos].isLetter()) {
                // A control symbol such as `\{` or `\|` is looked up by its single character.
                val c = s[pos++]
                return MATH_DELIMS[c.toString()] ?: c.toString()
            }
            val start = pos
            while (pos < s.length && s[pos].isLetter()) pos++
            val cmd = s.substring(start, pos)
            return MATH_DELIMS[cmd] ?: cmd
        }
        if (s[pos] == '.') {
            pos++
            return ""
        }
        return s[pos++].toString()
    }

    /** `{...}` 引数の生のテキスト（ネストした `{}` を含む）。`{` で始まらなければ1文字だけ読む。 */
    private fun parseRawGroup(): String {
        skipSpaces()
        if (pos >= s.length || s[pos] != '{') {
            // With no brace, exactly one character is read and passed through charMap. `\mathbb R`
            // therefore reads just `R`.
            return if (pos < s.length) charMap(s[pos++]) else ""
        }
        pos++
        val start = pos
        var depth = 1
        while (pos < s.length && depth > 0) {
            when (s[pos]) {
                '{' -> {
                    depth++
                    pos++
                }
                '}' -> {
                    // The final `}` is not stepped over, so the substring leaves it out. For
                    // `{a{b}}` the result is `a{b}`.
                    depth--
                    if (depth > 0) pos++
                }
                else -> pos++
            }
        }
        val content = s.substring(start, pos)
        // The closing brace is consumed here. If it is missing, the content runs to the end of the
        // string.
        if (pos < s.length && s[pos] == '}') pos++
        return content
    }

    private fun lookingAtCommand(name: String): Boolean {
        // The name must not be followed by a letter, so `\rightarrow` does not count as `\right`.
        if (!s.startsWith("\\$name", pos)) return false
        val end = pos + 1 + name.length
        return end >= s.length || !s[end].isLetter()
    }

    private fun skipSpaces() {
        while (pos < s.length && s[pos].isWhitespace()) pos++
    }

    private fun charMap(c: Char): String = when (c) {
        '\'' -> "′"
        '*' -> "·"
        '&' -> " " /* 表の列区切りは空白として扱う. */
        '~' -> " "
        else -> c.toString()
    }
}
