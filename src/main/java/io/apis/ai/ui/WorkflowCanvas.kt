/*
 * Shows a workflow as a pannable, zoomable graph and edits it. World positions map to the screen
 * as world times zoom plus pan. Pan and zoom are remembered per workflow id, so switching
 * workflows resets the view. Every edit builds a copy of the latest workflow, read through
 * currentWorkflow, and hands it to onChange. A connection drag shares three states between the
 * canvas and its NodeCards. A card's handle sets connectingFromId and the start of liveConnectEnd,
 * the hover loop fed with these states drives the drag's end point and target, and finishConnect
 * writes the edge and clears all three. Palette requests from controller.pendingNodeInsert are
 * turned into nodes and then consumed.
 */
package io.apis.ai.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.model.NodePosition
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowEdge
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.ui.components.ComposableSingletonsWorkflowCanvas
import io.apis.ai.ui.components.NODE_HEIGHT
import io.apis.ai.ui.components.NODE_WIDTH
import io.apis.ai.ui.components.trackConnectionHover
import kotlin.math.roundToInt

/**
 * Bounds for wheel and button zoom; fit() uses the same lower bound but caps its zoom at 1.5
 * instead of MAX_ZOOM.
 */
private const val MIN_ZOOM = 0.3f
private const val MAX_ZOOM = 2f

/** Label of a node type, also the title a new node of that type gets. */
internal fun nodeTypeLabel(type: WorkflowNodeType): String = I18n.strings["workflowEditor.node.${type.name}"]

/**
 * The editor's canvas: node cards at their world positions (pixels at zoom 1) with their edges.
 * Dragging the background pans, the wheel zooms, the controls zoom and fit. Dragging a card moves it;
 * dragging from its right handle onto another node connects the two (a node keeps one outgoing
 * edge). A node type requested from the palette ([ChatController.requestNodeInsert]) is added here.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun WorkflowCanvas(
    controller: ChatController,
    workflow: Workflow,
    selectedNodeId: String?,
    onSelectNode: (String?) -> Unit,
    onChange: (Workflow) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pan is in screen pixels; a new workflow starts 40 px in from the top-left until fit() runs.
    val panOffset = remember(workflow.id) { mutableStateOf(Offset(40f, 40f)) }
    val zoom = remember(workflow.id) { mutableStateOf(1f) }
    // These connection states are shared by reference with each NodeCard and with the hover
    // tracking, so they stay MutableState objects rather than delegated vars.
    val connectingFromId = remember { mutableStateOf<String?>(null) }
    val liveConnectEnd = remember { mutableStateOf<Offset?>(null) }
    val hoveredTargetId = remember { mutableStateOf<String?>(null) }
    // Kept as a State object because it is passed to the hover tracking and read inside
    // long-running pointer and effect coroutines, which must see the latest workflow, not the one
    // they started with.
    val currentWorkflow = rememberUpdatedState(workflow)
    val currentOnChange by rememberUpdatedState(onChange)
    val currentOnSelectNode by rememberUpdatedState(onSelectNode)
    // Stays zero until the first layout; fit() and centring a node on an empty canvas both depend
    // on it.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Node size in pixels, which equals world units at zoom 1.
    val nodeW = with(density) { NODE_WIDTH.toPx() }
    val nodeH = with(density) { NODE_HEIGHT.toPx() }

    // Keeps the world point under the anchor fixed: at zoom 1, pan (0,0), anchor (100,100) and
    // factor 2, newZoom is 2 and pan becomes 100 − 100·2 = (−100,−100), so world (100,100) still
    // lands on 100·2 − 100 = 100. At a clamped limit the ratio is 1 and pan does not change.
    fun zoomAround(anchor: Offset, factor: Float) {
        val newZoom = (zoom.value * factor).coerceIn(MIN_ZOOM, MAX_ZOOM)
        panOffset.value = anchor - (anchor - panOffset.value) * (newZoom / zoom.value)
        zoom.value = newZoom
    }

    // Zooms so that the bounding box of all nodes plus a 40 px margin on each side fits the view,
    // then centres it. With nodes at x 0 and 500, a 200 px node width and a 1560 px view, w = 500
    // + 200 + 80 = 780 and the width ratio 2 is clamped to 1.5.
    fun fit() {
        val nodes = currentWorkflow.value.nodes
        // Nothing to fit on an empty graph, or before layout; only the width is checked for the
        // unmeasured view.
        if (nodes.isEmpty() || viewSize.width == 0) return
        val margin = 40f
        val minX = nodes.minOf { it.position.x }
        val minY = nodes.minOf { it.position.y }
        val w = nodes.maxOf { it.position.x } + nodeW - minX + 2 * margin
        val h = nodes.maxOf { it.position.y } + nodeH - minY + 2 * margin
        val z = minOf(viewSize.width / w, viewSize.height / h).coerceIn(MIN_ZOOM, 1.5f)
        zoom.value = z
        val center = Offset(minX - margin + w / 2, minY - margin + h / 2)
        // Chosen so that centre·z + pan equals the view centre.
        panOffset.value = Offset(viewSize.width / 2f, viewSize.height / 2f) - center * z
    }

    // A workflow opens fitted into the view, once the view has its size.
    var fitted by remember(workflow.id) { mutableStateOf(false) }
    // Runs again when the view is resized, but the per-workflow fitted flag limits it to a single
    // fit after the first non-zero size.
    LaunchedEffect(workflow.id, viewSize) {
        if (!fitted && viewSize.width > 0) {
            fit()
            fitted = true
        }
    }

    // A node type chosen in the palette: placed right of the rightmost node (or in the middle of the
    // view on an empty canvas), selected, and the request consumed.
    val insert = controller.pendingNodeInsert
    // Keyed on the request value, so the effect restarts whenever the requested type changes; a
    // null request does nothing.
    LaunchedEffect(insert) {
        val type = insert ?: return@LaunchedEffect
        val wf = currentWorkflow.value
        // The new node goes 60 world units right of the rightmost node's card, at the same height.
        val last = wf.nodes.maxByOrNull { it.position.x }
        // On an empty canvas the view centre is turned into world coordinates with (screen − pan)
        // / zoom and moved back by half a node, so the card is centred. For example, an 800×600
        // view with pan (40,40) at zoom 1 gives (360,260) before the half-node shift.
        val pos = if (last != null) {
            Offset(last.position.x + nodeW + 60f, last.position.y)
        } else {
            (Offset(viewSize.width / 2f, viewSize.height / 2f) - panOffset.value) / zoom.value - Offset(nodeW / 2, nodeH / 2)
        }
        // The id is "node-" followed by the current System.nanoTime() value.
        val node = WorkflowNode(
            id = "node-${System.nanoTime()}",
            type = type,
            title = nodeTypeLabel(type),
            position = NodePosition(pos.x, pos.y),
        )
        // Add the node, then select it, then consume the request.
        currentOnChange(wf.copy(nodes = wf.nodes + node))
        onSelectNode(node.id)
        controller.consumeNodeInsert()
    }

    // Replaces any outgoing edge of the source with the new one, so a node never keeps two
    // outgoing edges. Without a hovered target the workflow is left as it is, and the three drag
    // states are cleared either way.
    fun finishConnect() {
        val from = connectingFromId.value
        val to = hoveredTargetId.value
        if (from != null && to != null) {
            val wf = currentWorkflow.value
            currentOnChange(wf.copy(edges = wf.edges.filterNot { it.fromId == from } + WorkflowEdge(from, to)))
        }
        connectingFromId.value = null
        liveConnectEnd.value = null
        hoveredTargetId.value = null
    }

    val edgeColor = textMuted
    val liveColor = seafoam
    // The handlers are attached to the background box: a size change records viewSize, a tap
    // clears the selection, and a drag pans by the raw screen delta.
    Box(
        modifier.fillMaxHeight().clipToBounds().background(bgMain)
            .onSizeChanged { viewSize = it }
            .pointerInput(Unit) { detectTapGestures { currentOnSelectNode(null) } }
            .pointerInput(Unit) {
                detectDragGestures { change, drag ->
                    change.consume()
                    panOffset.value += drag
                }
            }
            .onPointerEvent(PointerEventType.Scroll) { event ->
                val change = event.changes.first()
                // Only the first pointer change is used; a wheel step up (negative y) zooms in by
                // 1.1 and a step down zooms out by 1/1.1, around the pointer position.
                zoomAround(change.position, if (change.scrollDelta.y < 0) 1.1f else 1 / 1.1f)
            }
            .pointerInput(connectingFromId.value) {
                if (connectingFromId.value != null) {
                    awaitPointerEventScope {
                        trackConnectionHover(connectingFromId, panOffset, zoom, liveConnectEnd, currentWorkflow, hoveredTargetId)
                    }
                }
            }
            .testTag("workflowCanvas"),
    ) {
        // The Canvas is the Box's first child, so edges are drawn beneath the node cards.
        Canvas(Modifier.fillMaxSize()) {
            val z = zoom.value
            val pan = panOffset.value
            fun screen(x: Float, y: Float) = Offset(x, y) * z + pan
            fun curve(a: Offset, b: Offset, color: androidx.compose.ui.graphics.Color) {
                // The control points sit dx to the right of the start and dx to the left of the
                // end. With z = 1, a.x = 100 and b.x = 400, dx = 150. For a backward edge the 40·z
                // minimum keeps the S-shape.
                val dx = maxOf(40f * z, (b.x - a.x) / 2)
                val path = Path().apply {
                    moveTo(a.x, a.y)
                    cubicTo(a.x + dx, a.y, b.x - dx, b.y, b.x, b.y)
                }
                // Stroke width and end dot scale with zoom, matching the scaled cards.
                drawPath(path, color, style = Stroke(width = 2f * z))
                drawCircle(color, radius = 4f * z, center = b)
            }
            val byId = workflow.nodes.associateBy { it.id }
            workflow.edges.forEach { edge ->
                val from = byId[edge.fromId] ?: return@forEach
                val to = byId[edge.toId] ?: return@forEach
                curve(
                    screen(from.position.x + nodeW, from.position.y + nodeH / 2),
                    screen(to.position.x, to.position.y + nodeH / 2),
                    edgeColor,
                )
            }
            val from = connectingFromId.value?.let { byId[it] }
            val end = liveConnectEnd.value
            if (from != null && end != null) {
                // liveConnectEnd holds world coordinates, so it is mapped to the screen the same
                // way as node positions.
                curve(screen(from.position.x + nodeW, from.position.y + nodeH / 2), end * z + pan, liveColor)
            }
        }
        workflow.nodes.forEach { node ->
            key(node.id) {
                NodeCard(
                    node = node,
                    selected = node.id == selectedNodeId,
                    // The hover loop still sees the release after the drag ended, so the target is
                    // shown only while a connection is being dragged.
                    connectTarget = connectingFromId.value != null && node.id == hoveredTargetId.value,
                    zoom = zoom.value,
                    pan = panOffset.value,
                    onSelect = { onSelectNode(node.id) },
                    onMove = { delta ->
                        val wf = currentWorkflow.value
                        currentOnChange(
                            wf.copy(
                                nodes = wf.nodes.map {
                                    // Only the dragged node is replaced with a moved copy; the
                                    // delta arrives already in world units.
                                    if (it.id == node.id) it.copy(position = NodePosition(it.position.x + delta.x, it.position.y + delta.y)) else it
                                },
                            ),
                        )
                    },
                    connectingFromId = connectingFromId,
                    liveConnectEnd = liveConnectEnd,
                    onConnectEnd = { finishConnect() },
                )
            }
        }
        AnimatedVisibility(
            visible = connectingFromId.value != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
            content = ComposableSingletonsWorkflowCanvas.connectHintBanner,
        )
        Surface(
            Modifier.align(Alignment.BottomEnd).padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            color = bgSurface,
            border = BorderStroke(1.dp, borderPrompt),
        ) {
            Row {
                // The view centre is taken from viewSize when the row composes and is the anchor
                // for both zoom buttons.
                val center = Offset(viewSize.width / 2f, viewSize.height / 2f)
                // The buttons step the zoom by a factor of 1.2; the middle one re-runs fit().
                IconButton(onClick = { zoomAround(center, 1 / 1.2f) }, Modifier.size(32.dp).testTag("zoomOut"), content = ComposableSingletonsWorkflowCanvas.zoomOutIcon)
                IconButton(onClick = { fit() }, Modifier.size(32.dp).testTag("fitView"), content = ComposableSingletonsWorkflowCanvas.fitViewIcon)
                IconButton(onClick = { zoomAround(center, 1.2f) }, Modifier.size(32.dp).testTag("zoomIn"), content = ComposableSingletonsWorkflowCanvas.zoomInIcon)
            }
        }
    }
}

/**
 * A node card at its screen place, drawn at the canvas zoom. Its pointer deltas are in world units,
 * since the layer scales them back. The dot at its right edge starts a connection; INPUT and START
 * nodes take no incoming edge, so they show no dot on their left.
 */
@Composable
private fun NodeCard(
    node: WorkflowNode,
    selected: Boolean,
    connectTarget: Boolean,
    zoom: Float,
    pan: Offset,
    onSelect: () -> Unit,
    onMove: (Offset) -> Unit,
    connectingFromId: MutableState<String?>,
    liveConnectEnd: MutableState<Offset?>,
    onConnectEnd: () -> Unit,
) {
    // The drag coroutine is keyed on node.id and is not restarted, so it reads onMove through this
    // updated state to get the newest lambda and its latest workflow.
    val currentOnMove by rememberUpdatedState(onMove)
    val density = LocalDensity.current
    val nodeW = with(density) { NODE_WIDTH.toPx() }
    val nodeH = with(density) { NODE_HEIGHT.toPx() }
    // Read in the handle's onDragStart so that the live line starts at the card's current place
    // even after the card has moved.
    val currentPosition by rememberUpdatedState(node.position)
    Box(
        Modifier
            .offset { IntOffset((node.position.x * zoom + pan.x).roundToInt(), (node.position.y * zoom + pan.y).roundToInt()) }
            .graphicsLayer {
                scaleX = zoom
                scaleY = zoom
                transformOrigin = TransformOrigin(0f, 0f)
            }
            .size(NODE_WIDTH, NODE_HEIGHT)
            .testTag("node-${node.id}"),
    ) {
        Surface(
            Modifier.fillMaxSize()
                .pointerInput(node.id) { detectTapGestures { onSelect() } }
                .pointerInput(node.id) {
                    // Starting a drag selects the card first, so a card is selected by a drag even
                    // without a tap.
                    detectDragGestures(onDragStart = { onSelect() }) { change, drag ->
                        change.consume()
                        currentOnMove(drag)
                    }
                },
            shape = RoundedCornerShape(10.dp),
            color = if (selected) seafoamSoft else bgSurface,
            border = BorderStroke(
                if (selected || connectTarget) 2.dp else 1.dp,
                if (connectTarget) seafoamBright else if (selected) seafoam else borderPrompt,
            ),
        ) {
            // The 22 dp end padding keeps the text clear of the 14 dp connect handle.
            Column(Modifier.padding(start = 12.dp, end = 22.dp, top = 10.dp, bottom = 8.dp)) {
                Text(nodeTypeLabel(node.type), color = seafoam, style = MaterialTheme.typography.labelSmall)
                Text(node.title, color = textMain, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only AGENT cards show a detail line: the model id, or the prompt when the model
                // id is blank.
                val detail = when (node.type) {
                    WorkflowNodeType.AGENT -> node.modelId.ifBlank { node.prompt }
                    else -> ""
                }
                if (detail.isNotBlank()) {
                    Text(detail, color = textMuted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (node.type != WorkflowNodeType.INPUT && node.type != WorkflowNodeType.START) {
            Box(Modifier.align(Alignment.CenterStart).padding(start = 3.dp).size(8.dp).background(borderPrompt, CircleShape))
        }
        Box(
            Modifier.align(Alignment.CenterEnd).padding(end = 3.dp).size(14.dp)
                .background(seafoam, CircleShape)
                .pointerInput(node.id) {
                    // The drag body only consumes the events; the live end point and target are
                    // updated by the canvas's hover tracking. Both the end and the cancel of the
                    // drag go through onConnectEnd, so the shared states are cleared in either
                    // case.
                    detectDragGestures(
                        onDragStart = {
                            connectingFromId.value = node.id
                            liveConnectEnd.value = Offset(currentPosition.x + nodeW, currentPosition.y + nodeH / 2)
                        },
                        onDragEnd = onConnectEnd,
                        onDragCancel = onConnectEnd,
                    ) { change, _ -> change.consume() }
                }
                .testTag("handle-${node.id}"),
        )
    }
}
