package io.apis.ai.model

import kotlinx.serialization.Serializable

/** STDIO startet einen lokalen Prozess, HTTP spricht einen entfernten Server (Streamable HTTP) an. */
@Serializable
enum class McpServerType { STDIO, HTTP }
