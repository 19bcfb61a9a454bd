/*
 * Carries workflow, run, input and stored metadata plus a clock; now and zone default to
 * construction time and system zone.
 */
package io.apis.ai.model

import java.time.Instant
import java.time.ZoneId

data class MetadataResolutionContext(
    val workflowId: String = "",
    val workflowTitle: String = "",
    val runId: String = "",
    val input: String = "",
    val storedMetadata: Map<String, String> = emptyMap(),
    val now: Instant = Instant.now(),
    val zone: ZoneId = ZoneId.systemDefault()
)
