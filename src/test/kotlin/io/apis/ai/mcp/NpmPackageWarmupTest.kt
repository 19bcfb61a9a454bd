package io.apis.ai.mcp

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NpmPackageWarmupTest {

    @Test
    fun `npm cache add warms a package once per session`() = runBlocking {
        val args = listOf("-y", "@modelcontextprotocol/server-filesystem@2026.8.31", "/tmp")
        val path = System.getenv("PATH")
        assertTrue(NpmPackageWarmup.warmUp("npx", args, path))
        assertTrue(NpmPackageWarmup.warmUp("npx", args, path))
        assertFalse(NpmPackageWarmup.warmUp("uvx", listOf("mcp-server-time"), path))
    }

    @Test
    fun `package spec is taken only from npm runners and never from local paths`() {
        assertEquals("@scope/pkg@1.2", NpmPackageWarmup.packageSpec("/usr/bin/npx", listOf("-y", "@scope/pkg@1.2", "arg")))
        assertEquals("pkg", NpmPackageWarmup.packageSpec("npm", listOf("exec", "--package=pkg", "--", "bin")))
        assertEquals("pkg", NpmPackageWarmup.packageSpec("NPX.cmd", listOf("-p", "pkg", "bin")))
        assertNull(NpmPackageWarmup.packageSpec("npm", listOf("install", "pkg")))
        assertNull(NpmPackageWarmup.packageSpec("npx", listOf("-p")))
        for (local in listOf("./server.js", "/opt/x", "a/b", "@s/n/x", "file:pkg", "https://h/p.tgz", "C:\\x")) {
            assertNull(NpmPackageWarmup.sanitizeSpec(local), local)
        }
    }
}
