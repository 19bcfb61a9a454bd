package io.apis.ai.engine

data class RepoSkill(
    val name: String,
    val rawUrl: String,
)
