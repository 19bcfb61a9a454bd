/*
 * Builds a temp tree of SKILL.md files plus a skills.json name mapping and serves it with the
 * Python stub. Each kind of source must then resolve to the expected skill: a repository URL, an
 * owner/repo/path short form, an mcp.directory link and a SkillLibrary raw URL. A missing
 * repository must fail.
 */
package io.apis.ai.engine

import io.apis.ai.mcp.McpTestServers
import io.apis.ai.model.SkillLibrary
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** SkillImporter against stubs/skill_repo_server.py, pointed there by its three -Dapis-ai.* properties. */
class SkillImporterTest {
    @Test
    fun `skills are listed and imported from repositories, short forms, library entries and mcp directory links`() = runBlocking {
        val root = Files.createTempDirectory("skill-repos")
        for ((dir, name) in listOf("acme/tools/skills/pdf" to "PDF Helper", "acme/tools/skills/csv" to "CSV Cleaner", "anthropics/skills/skills/pdf" to "PDF")) {
            val file = Files.createDirectories(root.resolve(dir)).resolve("SKILL.md")
            // Each file has front matter with name and description, followed by the body.
            Files.writeString(file, "---\nname: $name\ndescription: $dir\n---\nBody of $name.\n")
        }
        val mapping = Files.writeString(root.resolve("skills.json"), """{"csv-cleaner": "acme/tools/skills/csv"}""")
        val (stub, port) = McpTestServers.startStub("skill_repo_server.py", "--root", "$root", "--skills", "$mapping")
        val props = listOf(SkillImporter.GITHUB_API_URL_PROPERTY, SkillImporter.GITHUB_RAW_URL_PROPERTY, SkillImporter.MCP_DIRECTORY_URL_PROPERTY)
        props.forEach { System.setProperty(it, "http://127.0.0.1:$port") }
        try {
            val listed = SkillImporter.listRepoSkills("https://github.com/acme/tools")
            // Skills are listed by directory name in sorted order, so listed[1] is pdf.
            assertEquals(listOf("csv", "pdf"), listed.map { it.name })
            assertEquals("Body of PDF Helper.", SkillImporter.importFromSource(listed[1].rawUrl).body.trim())
            // The id is derived from the front-matter name: "PDF Helper" becomes "pdf-helper".
            assertEquals("pdf-helper", SkillImporter.importFromSource("acme/tools/skills/pdf").id)
            // The directory link is resolved through skills.json, which maps csv-cleaner to the
            // acme csv path.
            assertEquals("CSV Cleaner", SkillImporter.importFromSource("https://mcp.directory/skills/csv-cleaner").name)
            assertEquals("PDF", SkillImporter.importFromSource(SkillLibrary.entries.first { it.key == "pdf" }.rawUrl).name)
            val e = runCatching { SkillImporter.listRepoSkills("acme/none") }.exceptionOrNull()
            // A repository with no files on the stub surfaces as an IllegalStateException naming
            // HTTP 404.
            assertTrue(e is IllegalStateException && "HTTP 404" in e.message!!, e.toString())
        } finally {
            // The properties are cleared and the stub stopped even when an assertion fails, so
            // later tests do not keep the redirect.
            props.forEach(System::clearProperty)
            McpTestServers.stop(stub)
        }
    }
}
