/*
 * Renders a side panel that animates between a 320 dp tabbed view and a 48 dp icon rail, both fed
 * from the artifacts and session diff of a ChatController. RightPanel holds the selected tab as
 * remembered state, while the caller holds the expanded flag and is told of changes through
 * onExpandedChange. ExpandedPanel and CollapsedRail receive the tab index and report user choices
 * back through callbacks. Tabs are plain integers: 0 shows artifacts, DiffTab shows the diff tree,
 * and every other value, in practice 1, shows tasks. A rail click sets the tab before requesting
 * expansion, so the panel opens on the tab that was clicked.
 */
package io.apis.ai.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Difference
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.ApisRadius
import io.apis.ai.ui.bgAside
import io.apis.ai.ui.seafoam
import io.apis.ai.ui.textSecondary

import org.slf4j.LoggerFactory

/**
 * Used only for debug messages when the panel is expanded or collapsed.
 */
private val log = LoggerFactory.getLogger("Apis.RightPanel")
/**
 * The animated width moves between these two values, while the inner boxes pin their content to
 * one of them.
 */
private val PanelWidth = 320.dp
private val RailWidth = 48.dp
/**
 * Only the diff tab has a named index; preview (0) and tasks (1) are written as literals
 * throughout this file.
 */
private const val DiffTab = 2

/**
 * Swaps between the wide preview/task/diff panel and a compact icon rail.
 */
@Composable
fun RightPanel(
    controller: ChatController,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read on every recomposition; artifacts.size also keys the effect below.
    val artifacts = controller.currentArtifacts
    val diffFileCount = controller.sessionDiff.fileCount
    // Survives recomposition but starts again at 0 if RightPanel leaves and re-enters composition.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Runs on first composition and whenever the artifact count changes. Unless the diff tab is
    // open, it picks preview when artifacts exist and tasks otherwise. For example, a count going
    // from 0 to 3 while tasks is shown switches to preview, and a count dropping to 0 moves to
    // tasks, overriding the user's manual choice in both cases.
    LaunchedEffect(artifacts.size) {
        if (selectedTab != DiffTab) {
            selectedTab = when {
                artifacts.isNotEmpty() -> 0
                else -> 1
            }
        }
    }

    // Takes 220 ms to reach the target width; the Surface below uses the in-between values, so its
    // width passes through every point from 48 to 320 dp.
    val panelWidth by animateDpAsState(
        if (expanded) PanelWidth else RailWidth,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
    )

    Surface(
        modifier = modifier
            .fillMaxHeight()
            .width(panelWidth)
            .clipToBounds()
            .background(bgAside),
        color = bgAside,
    ) {
        // The 160 ms fade is shorter than the 220 ms width animation, so the content swap finishes
        // before the width settles.
        Crossfade(targetState = expanded, animationSpec = tween(160)) { isExpanded ->
            if (isExpanded) {
                // requiredWidth lays the panel out at the full 320 dp even while the Surface is
                // still narrower, so text does not reflow mid-animation; clipToBounds crops the
                // overflow.
                Box(
                    modifier = Modifier
                        .requiredWidth(PanelWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Collapsing leaves selectedTab untouched, so the panel reopens on the same
                    // tab.
                    ExpandedPanel(
                        controller = controller,
                        selectedTab = selectedTab,
                        onSelectTab = { selectedTab = it },
                        onCollapse = {
                            log.debug("Rechte Seitenleiste eingeklappt (Tab={})", selectedTab)
                            onExpandedChange(false)
                        },
                    )
                }
            } else {
                // Pins the rail at 48 dp for the same reason the expanded box is pinned at 320 dp.
                Box(
                    modifier = Modifier
                        .requiredWidth(RailWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Passes the counts for the rail badges. onExpandTo assigns the tab first and
                    // then requests expansion, so the panel opens already on the chosen tab.
                    CollapsedRail(
                        selectedTab = selectedTab,
                        previewCount = artifacts.size,
                        diffCount = diffFileCount,
                        onExpandTo = { tab ->
                            log.debug("Rechte Seitenleiste ausgeklappt (Ziel-Tab={})", tab)
                            selectedTab = tab
                            onExpandedChange(true)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Stacks the tab header above the content of the selected tab, reading artifacts and diff from the
 * controller again instead of receiving them from RightPanel.
 */
@Composable
private fun ExpandedPanel(
    controller: ChatController,
    selectedTab: Int,
    onSelectTab: (Int) -> Unit,
    onCollapse: () -> Unit,
) {
    val artifacts = controller.currentArtifacts
    val diff = controller.sessionDiff

    Column(modifier = Modifier.fillMaxSize()) {
        PanelHeader(
            selectedTab = selectedTab,
            previewBadgeCount = artifacts.size,
            diffBadgeCount = diff.fileCount,
            onSelect = onSelectTab,
            onCollapse = onCollapse,
        )
        // The when has an else branch, so an index of 1 or any other unexpected value falls
        // through to the task panel.
        Crossfade(targetState = selectedTab) { tab ->
            when (tab) {
                0 -> ArtifactPanel(artifacts, Modifier.fillMaxSize())
                // A path chosen in the diff tree is handed to controller.openDiffPreview; this
                // panel does not show the preview itself.
                DiffTab -> DiffTreePanel(
                    diff,
                    { path -> controller.openDiffPreview(path) },
                    Modifier.fillMaxSize(),
                )
                else -> TaskPanel(controller, Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * Each tab gets weight 1f, so the three tabs split evenly whatever width is left after the fixed
 * 28 dp toggle and the 6 dp gaps. The tasks tab is always given a badge count of 0, so it never
 * shows a badge.
 */
@Composable
private fun PanelHeader(
    selectedTab: Int,
    previewBadgeCount: Int,
    diffBadgeCount: Int,
    onSelect: (Int) -> Unit,
    onCollapse: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TabButton(
            label = I18n.strings.get("rightPanel.preview"), icon = Icons.Filled.Brush,
            selected = selectedTab == 0, badgeCount = previewBadgeCount,
            onClick = { onSelect(0) }, modifier = Modifier.weight(1f),
        )
        TabButton(
            label = I18n.strings.get("rightPanel.tasks"), icon = Icons.Filled.CheckCircle,
            selected = selectedTab == 1, badgeCount = 0,
            onClick = { onSelect(1) }, modifier = Modifier.weight(1f),
        )
        TabButton(
            label = I18n.strings.get("rightPanel.diff"), icon = Icons.Filled.Difference,
            selected = selectedTab == DiffTab, badgeCount = diffBadgeCount,
            onClick = { onSelect(DiffTab) }, modifier = Modifier.weight(1f),
        )
        // Placed last so the collapse control sits at the trailing end of the header.
        CollapseToggle(onCollapse = onCollapse)
    }
}

/**
 * A 28 by 36 dp outlined button whose icon points right. Its contentDescription is null, so the
 * icon carries no accessibility label.
 */
@Composable
private fun CollapseToggle(onCollapse: () -> Unit) {
    val shape = RoundedCornerShape(ApisRadius.controlSmall)
    val stroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    Surface(
        modifier = Modifier
            .size(width = 28.dp, height = 36.dp)
            .clickable(onClick = onCollapse),
        shape = shape,
        color = Color.Transparent,
        border = stroke,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = textSecondary,
            )
        }
    }
}

@Composable
private fun CollapsedRail(
    selectedTab: Int,
    previewCount: Int,
    diffCount: Int,
    onExpandTo: (Int) -> Unit,
) {
    // Spaces the rail items 10 dp apart and centres them within the 48 dp width.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(RailWidth)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reopens on whatever tab is already selected instead of switching to a new one; it is
        // never drawn as selected.
        RailIconButton(
            icon = Icons.Filled.ChevronLeft,
            contentDescription = I18n.strings.get("rightPanel.expand"),
            selected = false,
            onClick = { onExpandTo(selectedTab) },
        )
        // An 18 by 1 dp line separating the expand control from the tab icons.
        Box(
            modifier = Modifier
                .width(18.dp)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)),
        )
        RailIconButton(
            icon = Icons.Filled.Brush,
            contentDescription = I18n.strings.get("rightPanel.preview"),
            selected = selectedTab == 0,
            onClick = { onExpandTo(0) },
            badgeCount = previewCount,
        )
        // Omits badgeCount, so the default 0 applies and the tasks icon never shows a badge.
        RailIconButton(
            icon = Icons.Filled.CheckCircle,
            contentDescription = I18n.strings.get("rightPanel.tasks"),
            selected = selectedTab == 1,
            onClick = { onExpandTo(1) },
        )
        RailIconButton(
            icon = Icons.Filled.Difference,
            contentDescription = I18n.strings.get("rightPanel.diff"),
            selected = selectedTab == DiffTab,
            onClick = { onExpandTo(DiffTab) },
            badgeCount = diffCount,
        )
    }
}

/**
 * A 32 dp square icon button with an optional count badge overlaid on its corner.
 */
@Composable
private fun RailIconButton(
    icon: ImageVector,
    contentDescription: String,
    selected: Boolean,
    onClick: () -> Unit,
    badgeCount: Int = 0,
) {
    // Selected buttons get a faint seafoam fill, a stronger seafoam border and a seafoam icon;
    // unselected ones are transparent with a muted outline.
    val bg = if (selected) seafoam.copy(alpha = 0.14f) else Color.Transparent
    val border = if (selected) seafoam.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
    val tint = if (selected) seafoam else textSecondary
    // TopEnd alignment puts the badge at the button's top-right corner, and its offset of 6 dp
    // right and 5 dp up pushes it partly outside the button.
    Box(contentAlignment = Alignment.TopEnd) {
        Surface(
            modifier = Modifier
                .size(32.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(ApisRadius.controlSmall),
            color = bg,
            border = BorderStroke(1.dp, border),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(16.dp),
                    tint = tint,
                )
            }
        }
        // A count of 0 or less shows no badge. Counts above 99 are capped, so 100 shows "99+"
        // while 7 shows "7", keeping the badge small enough for the narrow rail.
        if (badgeCount > 0) {
            Surface(
                modifier = Modifier
                    .offset(x = 6.dp, y = (-5).dp)
                    .heightIn(min = 14.dp),
                shape = RoundedCornerShape(ApisRadius.badge),
                color = seafoam,
            ) {
                Text(
                    text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Unlike the rail badge, this badge prints the full count without a 99+ cap.
 */
@Composable
private fun TabButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The unselected fill is bgAside instead of transparent, matching the panel background.
    val bg = if (selected) seafoam.copy(alpha = 0.12f) else bgAside
    val border = if (selected) seafoam.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
    val textColor = if (selected) seafoam else textSecondary

    Surface(
        modifier = modifier
            .height(36.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(ApisRadius.controlSmall),
        color = bg,
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = textColor)
            Spacer(Modifier.width(4.dp))
            // Kept to one line and cut with an ellipsis so that narrow weighted tabs stay 36 dp
            // tall instead of wrapping.
            Text(
                text = label, color = textColor,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
            // Adds the spacer and badge only for positive counts, so a zero count leaves no gap
            // after the label.
            if (badgeCount > 0) {
                Spacer(Modifier.width(4.dp))
                Surface(
                    shape = RoundedCornerShape(ApisRadius.badge),
                    color = seafoam.copy(alpha = 0.2f),
                    border = BorderStroke(1.dp, seafoam.copy(alpha = 0.4f)),
                ) {
                    Text(
                        text = "$badgeCount",
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                        color = seafoam,
                        softWrap = false,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
