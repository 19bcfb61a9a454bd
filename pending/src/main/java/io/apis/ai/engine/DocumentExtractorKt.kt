@file:JvmName("DocumentExtractorKt")

package io.apis.ai.engine

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Internal, so any file of the module can log under this name.
 */
internal val log: Logger = LoggerFactory.getLogger("Apis.DocumentExtractor")
