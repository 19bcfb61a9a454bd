package io.apis.ai.storage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Points the program's config dir (system property apis-ai.config.dir) at a temp folder for the
 * whole test JVM, unless a test run set it already, so no test touches ~/.config/apis-ai.
 */
internal fun testConfigDir(): Path = synchronized(AppPaths) {
    System.getProperty(AppPaths.CONFIG_DIR_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return Paths.get(it) }
    val dir = Files.createTempDirectory("apis-config")
    System.setProperty(AppPaths.CONFIG_DIR_PROPERTY, dir.toString())
    dir
}
