/*
 * A serializable record of one stored chat message: role and text plus optional reasoning, tool
 * calls, images, attachments and flags, with defaults for every field except id, role and content.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * When decoding, an absent field takes its default, so a missing timestamp becomes the time of
 * decoding, not of the message.
 */
@Serializable
data class StoredMessage(
    val id: String,
    val role: MessageRole,
    val content: String,
    val title: String? = null,
    val thinking: String? = null,
    val reasoningFieldPresent: Boolean = false,
    val toolCalls: List<StoredToolCall> = emptyList(),
    val toolCallId: String? = null,
    // 通用的失败标记。
    val isError: Boolean = false,
    val kind: MessageKind = MessageKind.NORMAL,
    val compressed: Boolean = false,
    val imagePngBase64: String? = null,
    val images: List<ImageAttachment> = emptyList(),
    // images 中的图片由工具生成。
    val imageFromTool: Boolean = false,
    val attachments: List<FileAttachment> = emptyList(),
    val documents: List<DocumentAttachment> = emptyList(),
    val workflowNodeId: String? = null,
    val pinned: Boolean = false,
    val timestamp: Long = System.currentTimeMillis()
)
