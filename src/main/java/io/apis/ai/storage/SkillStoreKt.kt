/*
 * Holds the shared logger that SkillStore uses for warnings and errors.
 */
@file:JvmName("SkillStoreKt")

package io.apis.ai.storage

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val log: Logger = LoggerFactory.getLogger("Apis.SkillStore")
