package io.apis.ai.engine

internal fun appendToolStream(liveTool: LiveToolCallState?, chunk: String) {
    if (liveTool == null) return   // chunk ohne aktiven Call wird verworfen
    // Chunks accumulate in arrival order. No length limit applies here.
    liveTool.stream += chunk
}
