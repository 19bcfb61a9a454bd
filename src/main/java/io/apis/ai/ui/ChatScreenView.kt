/*
 * Lays out the open conversation: a header with title, context use, provider and model pickers and
 * per-chat switches, then an update banner, the message list with the streamed thinking and
 * answer, an error strip, a status line, an approval card, and finally either the pending
 * questions or the input field. ChatScreen reads everything from the controller on each
 * recomposition and sends user choices back through controller calls, so it holds no chat data of
 * its own. The only local state is the message picked for rewinding, which opens a confirmation
 * dialog outside the column, and the list's scroll state, which is kept per conversation id.
 */
package io.apis.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ApprovalRequest
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.ImageAttachment
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.ui.components.LiveMessageView
import io.apis.ai.ui.components.LiveThinking
import io.apis.ai.ui.components.MessageBubble
import io.apis.ai.ui.components.PillDropdown
import io.apis.ai.ui.components.QuestionUI
import io.apis.ai.ui.components.ScrollToBottomFab
import io.apis.ai.ui.components.rememberChatAutoFollow
import io.apis.ai.update.UpdateState
import io.apis.ai.util.BrowserUtil
import kotlinx.coroutines.launch

/**
 * The current conversation: header with model and per-chat switches, the update banner, the
 * messages with the streamed answer, status, approval and questions, and the input.
 */
@Composable
fun ChatScreen(controller: ChatController) {
    val s = I18n.strings
    val conv = controller.currentConversation
    // Holds the message whose rewind awaits confirmation; null means no dialog is shown.
    val rewindTarget = remember { mutableStateOf<StoredMessage?>(null) }
    Column(Modifier.fillMaxSize().testTag("chatScreen")) {
        ChatHeader(controller)
        UpdateBanner(controller)
        if (conv == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(s["chat.noConversation"], color = textMuted)
            }
            // Leaving the column early skips the list and input, but the rewind dialog after the
            // column is still evaluated.
            return@Column
        }
        val messages = conv.messages
        val live = controller.liveMessage
        val generating = controller.isGenerating
        val compressing = controller.compressionPending
        // The thinking item needs non-blank thinking text, while the answer item appears as soon
        // as a live message exists during generation.
        val showThinking = generating && live != null && live.thinking.isNotBlank()
        val showLive = generating && live != null
        // Recomputed only when the messages list instance changes, so bubbles do not rebuild the
        // map on every streamed token.
        val artifacts = remember(messages) { mediaArtifacts(messages) }
        // Keyed by conversation id, so switching chats gives a fresh scroll position instead of
        // reusing the previous chat's offset.
        val listState = remember(conv.id) { LazyListState() }
        // Counts the messages plus each extra item shown; for example, 5 messages with thinking
        // and the live answer shown but no compression give 7.
        val itemCount = messages.size + listOf(showThinking, showLive, compressing).count { it }
        // The third argument grows with every streamed chunk or tool call (for example 120 answer
        // chars + 40 thinking chars + 2 calls = 162), so auto-follow notices new output even when
        // the item count stays the same; the pair resets it on a chat switch or a rewind.
        val autoFollow = rememberChatAutoFollow(
            listState,
            itemCount,
            (live?.content?.length ?: 0) + (live?.thinking?.length ?: 0) + (live?.toolCalls?.size ?: 0),
            conv.id to controller.rewindScrollToken,
        )
        val scope = rememberCoroutineScope()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxSize().testTag("messages"), state = listState, contentPadding = PaddingValues(16.dp)) {
                // Messages are keyed by id so that their items keep their identity when live items
                // are added or removed below them.
                items(messages, key = { it.id }) { message ->
                    MessageBubble(
                        message,
                        artifacts = artifacts,
                        onRewind = if (message.role == MessageRole.USER && !generating) RewindTargetHandler(rewindTarget) else null,
                    )
                    Spacer(Modifier.size(14.dp))
                }
                // The fixed keys keep each live item's identity stable while its text keeps
                // changing.
                if (showThinking) item(key = "live-thinking") {
                    LiveThinking(live!!.thinking)
                    Spacer(Modifier.size(14.dp))
                }
                if (showLive) item(key = "live-answer") {
                    LiveMessageView(live!!, compressing)
                    Spacer(Modifier.size(14.dp))
                }
                if (compressing) item(key = "compression", content = ComposableSingletonsChatScreen.compressionItem)
            }
            // The button is shown only when auto-follow is off; scrolling runs in the
            // composition's coroutine scope because the click handler itself cannot suspend.
            if (itemCount > 0 && !autoFollow) {
                ScrollToBottomFab(
                    onClick = { scope.launch { scrollToBottom(listState) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 16.dp),
                )
            }
        }
        // The error strip stays until dismissError is called from its close button.
        controller.error?.let { error ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.15f),
            ) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { controller.dismissError() }) { Text(s["common.close"]) }
                }
            }
        }
        val rateLimit = controller.rateLimitRemaining
        // An active rate limit replaces the normal status text with a countdown that includes the
        // attempt number; a null or blank result hides the line.
        val status = if (rateLimit != null) s.format("chat.rateLimitCountdown", rateLimit, controller.rateLimitAttempt) else controller.statusText
        status?.takeIf { it.isNotBlank() }?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        // The approval card sits above the input, so the input stays visible while an action waits
        // for approval.
        controller.approvalRequest?.let { ApprovalCard(it, controller) }
        // The elvis shows the input only when there is no question request, because the let block
        // yields a non-null Unit whenever a request exists. The interrupt callback is passed only
        // while generating.
        controller.questionRequest?.let { request ->
            QuestionUI(
                request,
                { answers -> controller.answerQuestion(answers) },
                { request.currentPage = request.currentPage + 1 },
                { answers -> controller.skipQuestion(answers) },
                if (generating) { { controller.interrupt() } } else null,
            )
        } ?: ChatInput(controller, "chat.inputPlaceholder")
    }
    // Confirming rewinds to the chosen message's id and clears the target; dismissing or
    // cancelling only clears it.
    rewindTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { rewindTarget.value = null },
            title = { Text(s["chat.rewindTitle"]) },
            text = { Text(s["chat.rewindConfirm"]) },
            confirmButton = {
                Button(onClick = { controller.rewindToMessage(target.id); rewindTarget.value = null }) { Text(s["chat.rewind"]) }
            },
            dismissButton = { TextButton(onClick = { rewindTarget.value = null }) { Text(s["common.cancel"]) } },
        )
    }
}

/** The tool images the answers point at with `[[art:N]]`, by N. */
private fun mediaArtifacts(messages: List<StoredMessage>): Map<Int, ImageAttachment> =
    messages.flatMap { it.toolCalls }.mapNotNull { call ->
        val reference = call.reference ?: return@mapNotNull null
        // A chart PNG takes precedence over the call's own images; only the first image is used.
        // Calls without a reference are skipped.
        val image = call.chartPngBase64?.let { ImageAttachment("image/png", it, call.name) } ?: call.images.firstOrNull()
        // Because toMap keeps the last pair for each key, a later call with the same reference
        // number replaces an earlier one.
        image?.let { reference to it }
    }.toMap()

/** Title, provider and model pickers, the per-chat switches and the context use. */
@Composable
private fun ChatHeader(controller: ChatController) {
    val s = I18n.strings
    val settings = controller.settings
    val provider = controller.chatProvider()
    // Title and context % in the first line; pickers and toggles below, scrolling sideways when narrow.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            controller.currentConversation?.title.orEmpty(),
            Modifier.weight(1f),
            color = textMain,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
        // The label turns to the warning colour from 90 percent on: 90 warns, while 89 stays
        // muted.
        controller.contextPercentage?.let {
            Text(
                s.format("chat.contextUsage", it),
                color = if (it >= 90) statusWarning else textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The provider picker is shown only when more than one provider exists. A pick looks the
        // provider up by name (the first match wins) and switches to that provider's stored model.
        if (settings.providers.size > 1) {
            PillDropdown(
                label = provider.name,
                items = settings.providers.map { it.name },
                current = provider.name,
                onSelect = { name -> settings.providers.firstOrNull { it.name == name }?.let { controller.setConversationProvider(it.id, it.model) } },
                searchable = false,
            )
        }
        // Fetched once here so the same list both marks entries in the picker and flags the
        // current model.
        val noTools = controller.modelsWithoutToolsFor(provider.id)
        // A blank model shows a prompt to choose one instead of an empty label.
        PillDropdown(
            label = provider.model.ifBlank { s["chat.chooseModel"] },
            items = controller.modelsForProvider(provider.id),
            current = provider.model,
            onSelect = { controller.setConversationProvider(provider.id, it) },
            // Loads the provider's list again, e.g. after its address, key or models changed in the settings.
            header = {
                TextButton(onClick = { controller.reloadModels() }, modifier = Modifier.testTag("reloadModels")) {
                    Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = seafoam)
                    Text(s["settings.refreshModels"], Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelSmall)
                }
            },
            showNamespace = true,
            favoriteModels = settings.favoriteModels,
            onToggleFavorite = { controller.toggleFavoriteModel(it) },
            noToolsModels = noTools,
            selectedNoTools = provider.model in noTools,
            modifier = Modifier.testTag("modelPicker"),
        )
        // The thinking switch appears only for models that support it; the other three switches
        // are always shown.
        if (controller.currentModelSupportsThinking()) {
            Toggle(s["chat.toggleThinking"], controller.chatThinking()) { controller.setConversationThinking(it) }
        }
        Toggle(s["chat.togglePlanMode"], controller.chatPlanMode()) { controller.setConversationPlanMode(it) }
        Toggle(s["chat.toggleSandbox"], controller.chatShellSandboxEnabled()) { controller.setConversationShellSandbox(it) }
        Toggle(s["chat.toggleTaskReminder"], controller.chatOpenTasksReminderEnabled()) { controller.setConversationOpenTasksReminder(it) }
    }
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The chip passes the opposite of the value it was given, so the caller's state is the only
    // source of truth; nothing changes until the caller stores the new value and recomposes.
    FilterChip(
        selected = on,
        onClick = { onChange(!on) },
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = seafoamSoft, selectedLabelColor = textMain),
    )
}

/** The request to approve an action of the model (deleting a file) before it runs. */
@Composable
private fun ApprovalCard(request: ApprovalRequest, controller: ChatController) {
    val s = I18n.strings
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        color = bgSurface,
        shape = MaterialTheme.shapes.large,
        border = BorderStroke(1.dp, statusWarning.copy(alpha = 0.6f)),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s["chat.approvalTitle"], color = textMain, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                // The text shows the requested action together with the file path it targets.
                Text(s.format("chat.approvalAction", request.action, request.filePath), color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { controller.rejectApproval() }) { Text(s["chat.approvalReject"]) }
            // Approval uses the error colour so that it stands apart from the plain reject button.
            Button(
                onClick = { controller.approveApproval() },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text(s["chat.approvalApprove"]) }
        }
    }
}

/** A newer version is out: open its page or hide the note. */
@Composable
private fun UpdateBanner(controller: ChatController) {
    // The banner is drawn only for the UpdateAvailable state and only while the user has not
    // dismissed it.
    val state = controller.updateState as? UpdateState.UpdateAvailable ?: return
    if (controller.isUpdateDismissed) return
    val s = I18n.strings
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        color = bgPrompt,
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, seafoam.copy(alpha = 0.4f)),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                s.format("chat.updateAvailable", state.latestVersion, state.currentVersion),
                Modifier.weight(1f),
                color = textMain,
                style = MaterialTheme.typography.bodySmall,
            )
            // Opening the page leaves the banner in place; only the close button hides it through
            // dismissUpdate.
            TextButton(onClick = { BrowserUtil.openWebsite(state.websiteUrl) }) { Text(s["chat.updateOpen"], color = seafoam) }
            TextButton(onClick = { controller.dismissUpdate() }) { Text(s["common.close"], color = textMuted) }
        }
    }
}
