package io.apis.ai.engine

/** Eine ladbare SKILL.md-Datei eines GitHub-Repos. */
data class RepoSkill(
    val name: String,
    val rawUrl: String,
)
