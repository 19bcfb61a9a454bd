package io.apis.ai.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNodeType

/** Size of a node card on the workflow canvas, in world coordinates. */
internal val NODE_WIDTH = 220.dp
internal val NODE_HEIGHT = 72.dp

/**
 * Follows the pointer while a connection is being dragged: stores the pointer position in
 * world coordinates and the id of the node under it that may receive the connection.
 */
internal suspend fun AwaitPointerEventScope.trackConnectionHover(
    connectingFromId: MutableState<String?>,
    panOffset: MutableState<Offset>,
    zoom: MutableState<Float>,
    liveConnectEnd: MutableState<Offset?>,
    currentWorkflow: State<Workflow>,
    hoveredTargetId: MutableState<String?>,
) {
    val nodeW = NODE_WIDTH.toPx()
    val nodeH = NODE_HEIGHT.toPx()
    // Read once, so a change of source during the loop isn't seen.
    val currentFrom = connectingFromId.value
    // Never returns; ends only when the coroutine is cancelled.
    while (true) {
        val pos = awaitPointerEvent().changes.firstOrNull()?.position ?: continue
        // Screen to world: subtract pan, then divide by zoom, e.g. (300,200) with pan (100,0) and
        // zoom 2 gives (100,100).
        val worldPos = (pos - panOffset.value) / zoom.value
        liveConnectEnd.value = worldPos
        // First match wins; source, INPUT and START nodes never accept, and the band extends 12dp
        // above and below.
        val hoverTarget = currentWorkflow.value.nodes.firstOrNull { node ->
            node.id != currentFrom && node.type != WorkflowNodeType.INPUT && node.type != WorkflowNodeType.START &&
                worldPos.x >= node.position.x && worldPos.x <= node.position.x + nodeW &&
                worldPos.y >= node.position.y - 12.dp.toPx() && worldPos.y <= node.position.y + nodeH + 12.dp.toPx()
        }
        // Null clears the target when nothing is under the pointer.
        hoveredTargetId.value = hoverTarget?.id
    }
}
