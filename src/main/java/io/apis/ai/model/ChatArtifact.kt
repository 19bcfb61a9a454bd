package io.apis.ai.model

/** Ein im Chat erzeugtes Artefakt, das im Artefakt-Panel angezeigt wird. */
sealed class ChatArtifact {
    abstract val id: String
    abstract val label: String

    data class Code(override val id: String, override val label: String, val language: String?, val content: String) : ChatArtifact()

    data class Svg(override val id: String, override val label: String, val content: String) : ChatArtifact()

    data class Image(override val id: String, override val label: String, val pngBase64: String) : ChatArtifact()
}
