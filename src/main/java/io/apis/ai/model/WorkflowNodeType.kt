/*
 * A serializable enum listing the six kinds a workflow node can have.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowNodeType { START, INPUT, AGENT, SCRIPT, SUBWORKFLOW, METADATA }
