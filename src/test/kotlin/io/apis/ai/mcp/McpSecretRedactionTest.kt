package io.apis.ai.mcp

import kotlin.test.Test
import kotlin.test.assertEquals

class McpSecretRedactionTest {

    @Test
    fun `secrets are masked in command lines, URLs and metadata`() {
        assertEquals("npx srv --api-key=*** --port 1", McpSecretRedaction.redactCommandLine("npx", listOf("srv", "--api-key=abc", "--port", "1")))
        assertEquals("https://user:***@host/x?token=***", McpSecretRedaction.redact("https://user:pw@host/x?token=t1"))
        assertEquals("Authorization: Bearer ***", McpSecretRedaction.redact("Authorization: Bearer xyz"))
        assertEquals(mapOf("GITHUB_TOKEN" to "***", "MODE" to "fast"),
            McpSecretRedaction.redactValues(mapOf("GITHUB_TOKEN" to "ghp", "MODE" to "fast")))
    }
}
