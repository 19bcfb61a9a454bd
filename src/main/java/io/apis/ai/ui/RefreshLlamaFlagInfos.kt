package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import io.apis.ai.llm.LlamaFlagCatalog
import io.apis.ai.llm.LlamaFlagInfo
import io.apis.ai.llm.LocalLlamaServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads llama-server's flag descriptions for the resolved binary on the IO
 * dispatcher and stores them in the UI's `flagInfos` state.
 */
internal suspend fun refreshLlamaFlagInfos(flagInfos: MutableState<List<LlamaFlagInfo>>) {
    // The binary lookup and flag loading are blocking work and run on IO. The state is written
    // after `withContext` returns to the caller's context.
    flagInfos.value = withContext(Dispatchers.IO) {
        LlamaFlagCatalog.flags(LocalLlamaServer.resolveBinary())
    }
}
