/*
 * Serializable release record whose missing fields decode to defaults: link, no notes, empty
 * download map.
 */
package io.apis.ai.update

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
  val version: String,
  val url: String = "https://download.example/",
  val releaseNotes: String? = null,
  val downloads: Map<String, String> = emptyMap(),
)
