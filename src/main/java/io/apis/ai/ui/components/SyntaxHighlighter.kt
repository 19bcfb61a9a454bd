package io.apis.ai.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.withStyle
import io.apis.ai.ui.apisMono

/**
 * Regex-based highlighting of code blocks and code artifacts: comments, strings, numbers,
 * keywords, literals, type names and annotations, in monospace.
 */
object SyntaxHighlighter {

    private class Spec(
        val keywords: Set<String>,
        val lineComment: String? = "//",
        val blockComment: Boolean = true,
        val hashComment: Boolean = false,
        val annotations: Boolean = false,
    )

    private val ALIASES = mapOf(
        "kt" to "kotlin", "kts" to "kotlin", "py" to "python", "python3" to "python",
        "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "node" to "javascript",
        "ts" to "typescript", "tsx" to "typescript", "sh" to "bash", "shell" to "bash",
        "zsh" to "bash", "console" to "bash", "yml" to "yaml", "c++" to "cpp", "cc" to "cpp",
        "hpp" to "cpp", "h" to "c", "cs" to "csharp", "c#" to "csharp", "rs" to "rust",
        "golang" to "go", "htm" to "html", "jsonc" to "json", "image/svg+xml" to "svg",
    )

    private fun words(s: String) = s.split(' ').toSet()

    private val C_LIKE = words(
        "if else for while do switch case default break continue return goto sizeof typedef struct " +
            "union enum static const extern volatile void int long short char float double unsigned signed auto register inline"
    )

    private val SPECS: Map<String, Spec> = mapOf(
        "kotlin" to Spec(
            words(
                "package import class interface object fun val var if else when for while do return break continue " +
                    "try catch finally throw in is as typealias constructor init companion data sealed enum open abstract " +
                    "override private protected public internal lateinit suspend inline operator infix vararg by where " +
                    "this super true false null annotation const reified crossinline noinline tailrec value"
            ),
            annotations = true,
        ),
        "java" to Spec(
            words(
                "package import class interface enum extends implements new if else for while do switch case default " +
                    "return break continue try catch finally throw throws static final abstract public private protected " +
                    "void int long short byte char float double boolean this super true false null instanceof synchronized " +
                    "volatile transient native var record sealed permits yield"
            ),
            annotations = true,
        ),
        "python" to Spec(
            words(
                "def class if elif else for while return import from as with try except finally raise pass break " +
                    "continue lambda yield global nonlocal in is not and or True False None async await del assert match case"
            ),
            lineComment = null, blockComment = false, hashComment = true, annotations = true,
        ),
        "javascript" to Spec(
            words(
                "function const let var if else for while do return break continue switch case default try catch " +
                    "finally throw new class extends import export from as async await yield typeof instanceof in of " +
                    "this super true false null undefined delete void static get set"
            )
        ),
        "typescript" to Spec(
            words(
                "function const let var if else for while do return break continue switch case default try catch " +
                    "finally throw new class extends implements interface type enum import export from as async await " +
                    "yield typeof instanceof in of this super true false null undefined public private protected " +
                    "readonly abstract static declare namespace keyof never unknown any string number boolean void"
            ),
            annotations = true,
        ),
        "bash" to Spec(
            words("if then else elif fi for while until do done case esac function return in select local export readonly echo exit set unset source"),
            lineComment = null, blockComment = false, hashComment = true,
        ),
        "json" to Spec(words("true false null"), lineComment = null, blockComment = false),
        "yaml" to Spec(words("true false null yes no on off"), lineComment = null, blockComment = false, hashComment = true),
        "sql" to Spec(
            words(
                "select from where insert into values update set delete create table drop alter add index primary key " +
                    "foreign references join inner left right outer on group by order having limit offset as and or not " +
                    "null is in like between distinct union all case when then else end default unique exists returning " +
                    "SELECT FROM WHERE INSERT INTO VALUES UPDATE SET DELETE CREATE TABLE DROP ALTER ADD INDEX PRIMARY KEY " +
                    "FOREIGN REFERENCES JOIN INNER LEFT RIGHT OUTER ON GROUP BY ORDER HAVING LIMIT OFFSET AS AND OR NOT " +
                    "NULL IS IN LIKE BETWEEN DISTINCT UNION ALL CASE WHEN THEN ELSE END DEFAULT UNIQUE EXISTS RETURNING"
            ),
            lineComment = "--",
        ),
        "c" to Spec(C_LIKE + words("NULL true false bool")),
        "cpp" to Spec(
            C_LIKE + words(
                "class namespace template typename public private protected virtual override new delete this " +
                    "using try catch throw true false nullptr bool auto constexpr noexcept operator friend explicit"
            )
        ),
        "csharp" to Spec(
            words(
                "using namespace class interface struct enum record public private protected internal static readonly " +
                    "const void int long string bool double float decimal var new if else for foreach while do switch case " +
                    "default return break continue try catch finally throw this base true false null async await override " +
                    "virtual abstract sealed in out ref is as get set"
            ),
            annotations = false,
        ),
        "go" to Spec(
            words(
                "package import func var const type struct interface map chan go defer select if else for range switch " +
                    "case default return break continue fallthrough goto true false nil"
            )
        ),
        "rust" to Spec(
            words(
                "fn let mut const static struct enum trait impl pub use mod crate self Self super if else match for while " +
                    "loop return break continue as in ref move async await dyn where unsafe true false type"
            )
        ),
    )

    private val MARKUP = setOf("xml", "html", "svg")

    private val KEYWORD = SpanStyle(color = Color(0xFFC678DD))
    private val STRING = SpanStyle(color = Color(0xFF98C379))
    private val COMMENT = SpanStyle(color = Color(0xFF7F848E), fontStyle = FontStyle.Italic)
    private val NUMBER = SpanStyle(color = Color(0xFFD19A66))
    private val TYPE = SpanStyle(color = Color(0xFFE5C07B))
    private val ANNOTATION = SpanStyle(color = Color(0xFF61AFEF))
    private val TAG = SpanStyle(color = Color(0xFFE06C75))

    /** Lower-cased language name with its common aliases mapped (`kt` → `kotlin`); null when blank. */
    fun resolveLanguage(language: String?): String? {
        val lang = language?.trim()?.lowercase()?.removePrefix("language-")?.ifBlank { null } ?: return null
        return ALIASES[lang] ?: lang
    }

    fun isSupported(language: String?): Boolean =
        resolveLanguage(language).let { it != null && (it in SPECS || it in MARKUP) }

    /** [code] (trailing newlines dropped) styled for [language]; unsupported languages stay plain monospace. */
    fun highlight(code: String, language: String?): AnnotatedString {
        val text = code.trimEnd('\n')
        val lang = resolveLanguage(language)
        val tokens = when {
            lang in MARKUP -> markupTokens(text)
            lang != null && lang in SPECS -> codeTokens(text, SPECS.getValue(lang))
            else -> emptyList()
        }
        return buildAnnotatedString {
            withStyle(SpanStyle(fontFamily = apisMono)) {
                var at = 0
                for ((range, style) in tokens) {
                    if (range.first < at) continue
                    append(text.substring(at, range.first))
                    withStyle(style) { append(text.substring(range.first, range.last + 1)) }
                    at = range.last + 1
                }
                append(text.substring(at))
            }
        }
    }

    private fun codeTokens(text: String, spec: Spec): List<Pair<IntRange, SpanStyle>> {
        val parts = buildList {
            if (spec.blockComment) add("(?<bc>/\\*[\\s\\S]*?(?:\\*/|$))")
            spec.lineComment?.let { add("(?<lc>" + Regex.escape(it) + "[^\\n]*)") }
            if (spec.hashComment) add("(?<hc>#[^\\n]*)")
            add("(?<str>\"\"\"[\\s\\S]*?\"\"\"|\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`(?:\\\\.|[^`\\\\])*`)")
            add("(?<num>\\b(?:0[xX][0-9a-fA-F_]+|\\d[\\d_]*(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[fFlLuU]*\\b)")
            if (spec.annotations) add("(?<ann>@[A-Za-z_][\\w.]*)")
            add("(?<word>[A-Za-z_][\\w]*)")
        }
        val regex = Regex(parts.joinToString("|"))
        return regex.findAll(text).mapNotNull { m ->
            val g = m.groups
            val style = when {
                spec.blockComment && g["bc"] != null -> COMMENT
                spec.lineComment != null && g["lc"] != null -> COMMENT
                spec.hashComment && g["hc"] != null -> COMMENT
                g["str"] != null -> STRING
                g["num"] != null -> NUMBER
                spec.annotations && g["ann"] != null -> ANNOTATION
                m.value in spec.keywords -> KEYWORD
                m.value[0].isUpperCase() -> TYPE
                else -> null
            }
            style?.let { m.range to it }
        }.toList()
    }

    private val MARKUP_TOKEN = Regex(
        "(?<comment><!--[\\s\\S]*?(?:-->|$))|(?<tag></?[A-Za-z][\\w:.-]*|/?>)|(?<str>\"[^\"]*\"|'[^']*')|(?<attr>\\b[A-Za-z_:][\\w:.-]*(?==))"
    )

    private fun markupTokens(text: String): List<Pair<IntRange, SpanStyle>> =
        MARKUP_TOKEN.findAll(text).map { m ->
            val g = m.groups
            m.range to when {
                g["comment"] != null -> COMMENT
                g["tag"] != null -> TAG
                g["str"] != null -> STRING
                else -> TYPE
            }
        }.toList()
}
