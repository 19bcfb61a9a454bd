package io.apis.ai.engine

import io.apis.ai.llm.ProtocolToolCall

/**
 * A tool call being assembled piece by piece: name and thought signature are set as they
 * arrive, the argument text is appended to [args].
 */
class MutableCall(val id: String) {
    var name: String = ""
    val args: StringBuilder = StringBuilder()

    /** Reasoning signature passed through unchanged into the protocol tool call. */
    var thoughtSignature: String? = null

    /**
     * Copies the argument text appended so far; name stays empty if no name piece ever arrived.
     */
    fun toProtocol(): ProtocolToolCall = ProtocolToolCall(
        id,
        name,
        args.toString(),
        thoughtSignature,
    )
}
