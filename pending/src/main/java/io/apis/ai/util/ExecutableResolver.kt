package io.apis.ai.util

import org.slf4j.LoggerFactory

/**
 * File-private logger named "Apis.ExecutableResolver".
 */
private val log = LoggerFactory.getLogger("Apis.ExecutableResolver")
