/*
 * Masks credentials in two regex passes inside redact: URL passwords first, then secret-named
 * key=value or key: value pairs. redactCommandLine joins the command and its args before
 * redacting, and redactValues masks a whole value when its key name looks secret.
 */
package io.apis.ai.mcp

/**
 * Masks obvious credentials in command lines, URLs and key/value metadata
 * of MCP servers.
 */
object McpSecretRedaction {
    const val MASK = "***"

    private val URL_CREDENTIALS = Regex(
        "([A-Za-z][A-Za-z0-9+.\\-]*://[^\\s:/@]*):([^\\s/@]+)@",
    )

    private const val SECRET_KEY = "(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|" +
        "client[_-]?secret|authorization|cookie|credential)"

    /**
     * For example, --api-key="abc" keeps --api-key=" and masks abc, and Authorization: Bearer xyz
     * keeps Bearer.
     */
    private val SECRET_PARAMETER = Regex(
        "(?i)((?:--?)?(?:[A-Za-z0-9_.\\-]*[_.\\-])?$SECRET_KEY[\"']?\\s*[=:]\\s*)" +
            "((?:bearer|basic|token|bot)\\s+)?([\"']?)([^\\s\"',;&]+)",
    )

    private val SECRET_NAME = Regex(
        "(?i)(?:password|passwd|pwd|secret|token|api[_-]?key|access[_-]?key|" +
            "client[_-]?secret|authorization|cookie|credential)",
    )

    fun redact(text: String): String {
        if (text.isEmpty()) return text
        val withoutUrlSecrets = URL_CREDENTIALS.replace(text) { match ->
            "${match.groupValues[1]}:$MASK@"
        }
        // The value stops at whitespace, a quote, comma, semicolon or ampersand, so any following
        // query parameters survive.
        return SECRET_PARAMETER.replace(withoutUrlSecrets) { match ->
            val prefix = match.groupValues[1]
            val scheme = match.groupValues[2]
            val quote = match.groupValues[3]
            "$prefix$scheme$quote$MASK"
        }
    }

    fun redactCommandLine(command: String, args: List<String>): String =
        redact((listOf(command) + args).joinToString(" "))

    fun redactValues(values: Map<String, String>): Map<String, String> =
        values.mapValues { (key, value) -> if (isSecretKey(key)) MASK else redact(value) }

    fun isSecretKey(key: String): Boolean = SECRET_NAME.containsMatchIn(key)
}
