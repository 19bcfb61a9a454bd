package io.apis.ai.llm

/** Schnappschuss des lokalen llama-server-Zustands. */
data class LlamaServerSnapshot(
  val base: String,
  val modelName: String?,
  val modelPath: String?,
  val preview: String,
)
