/*
 * Renders a pill-shaped trigger that opens a searchable popup list of strings and reports the
 * chosen one through onSelect. PillDropdown owns the open/closed flag. PillButton writes its
 * window bounds into anchorRect on each layout so the popup's position provider can anchor to it.
 * While open, PillMenu narrows the items by the search text, splits them into favourite and other
 * groups, and draws each one through DropdownRow. Selecting a row calls the caller's callback and
 * then closes the popup. Starring a row only forwards the item to onToggleFavorite; the menu
 * regroups once the caller passes a new favoriteModels list.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import io.apis.ai.i18n.I18n
import io.apis.ai.ui.borderPrompt
import io.apis.ai.ui.dropdownHoverBg
import io.apis.ai.ui.dropdownHoverFg
import io.apis.ai.ui.modelNoTools
import io.apis.ai.ui.pillBg
import io.apis.ai.ui.pillBgHover
import io.apis.ai.ui.pillBorder
import io.apis.ai.ui.pillBorderHover
import io.apis.ai.ui.seafoamBright
import io.apis.ai.ui.textMain
import io.apis.ai.ui.textMuted

/**
 * Rounded outlined pill button with a dropdown arrow plus a popup menu of
 * string items behind it.
 *
 * Behaviour:
 *   - The popup is placed above the pill by [AboveAnchorPopupPositionProvider],
 *     using the pill's bounds in window coordinates and an 8dp gap.
 *   - Optional header slot above the search box.
 *   - Items are optionally split by namespace:
 *     `MiniMax/MiniMax-M2` is rendered as `MiniMax-M2` + `MiniMax`.
 *   - Favorite items are listed first, followed by the remaining items.
 */
@Composable
fun PillDropdown(
    label: String,
    items: List<String>,
    current: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    header: (@Composable RowScope.() -> Unit)? = null,
    searchable: Boolean = true,
    searchPlaceholder: String = I18n.strings["pill.search"],
    showNamespace: Boolean = false,
    emptyText: String = I18n.strings["pill.noModelsLoaded"],
    favoriteModels: List<String> = emptyList(),
    onToggleFavorite: (String) -> Unit = {},
    noToolsModels: Set<String> = emptySet(),
    selectedNoTools: Boolean = false,
) {
    // Only state that decides whether the popup exists: the pill's click sets it to true, and
    // either a dismiss request or a selection sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // The gap is converted to whole pixels for the current density, e.g. 8dp at density 2.0 gives
    // 16px, and is recomputed on each recomposition.
    val gapPx = with(density) { 8.dp.roundToPx() }

    // Captured anchor rect (in window coords) so the popup can position
    // itself above the pill.
    var anchorRect by remember { mutableStateOf<Rect?>(null) }

    // Starts as null until the pill has been laid out once; the provider is handed whatever value
    // is current, null included.
    Box(modifier = modifier) {
        // onGloballyPositioned runs after every layout pass, so anchorRect follows the pill if it
        // moves or resizes within the window.
        PillButton(
            label = label,
            onClick = { expanded = true },
            noTools = selectedNoTools,
            modifier = Modifier
                .onGloballyPositioned { coords -> anchorRect = coords.boundsInWindow() },
        )

        // The Popup and PillMenu are composed only while expanded, so the menu's remembered search
        // text is dropped on close and each reopening starts with an empty filter.
        if (expanded) {
            // Positioned relative to the pill's captured window bounds.
            val provider = remember(anchorRect, gapPx) {
                // Keyed on anchorRect and gapPx, so a new provider is built whenever the pill's
                // bounds or the pixel gap change; otherwise the popup would keep positioning
                // against stale values.
                AboveAnchorPopupPositionProvider(anchorRect, gapPx)
            }
            Popup(
                popupPositionProvider = provider,
                onDismissRequest = { expanded = false },
                // Focusable so the search field can receive keystrokes.
                properties = PopupProperties(focusable = true),
            ) {
                // The wrapped onSelect runs the caller's callback first and then collapses the
                // popup; onToggleFavorite is passed through unchanged, so starring a row leaves
                // the menu open.
                PillMenu(
                    items = items,
                    current = current,
                    onSelect = {
                        onSelect(it)
                        expanded = false
                    },
                    header = header,
                    searchable = searchable,
                    searchPlaceholder = searchPlaceholder,
                    showNamespace = showNamespace,
                    emptyText = emptyText,
                    favoriteModels = favoriteModels,
                    onToggleFavorite = onToggleFavorite,
                    noToolsModels = noToolsModels,
                )
            }
        }
    }
}

/**
 * Trigger pill that turns hover into colour changes and calls onClick on click; it shows the Build
 * icon only when noTools is true.
 */
@Composable
private fun PillButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    noTools: Boolean = false,
) {
    // One interaction source is shared by hoverable and clickable, so a single hovered state
    // drives the background, border, label and arrow colours together.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = RoundedCornerShape(8.dp)
    Surface(
        shape = shape,
        color = if (hovered) pillBgHover else pillBg,
        border = BorderStroke(
            width = 1.dp,
            color = if (hovered) pillBorderHover else pillBorder,
        ),
        modifier = modifier
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                // No indication; the hover colors provide the feedback.
                indication = null,
                onClick = onClick,
            ),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = if (hovered) dropdownHoverFg else textMuted,
                // Truncate the trigger label with "..." if it's too wide.
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The Build icon carries a localized content description because it is the only cue
            // that the selected model lacks tool support.
            if (noTools) {
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = Icons.Filled.Build,
                    contentDescription = I18n.strings["pill.noToolCallSupport"],
                    modifier = Modifier.size(14.dp),
                    tint = modelNoTools,
                )
            }
            Spacer(Modifier.width(2.dp))
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (hovered) dropdownHoverFg else textMuted,
            )
        }
    }
}

/**
 * The dropdown menu itself: optional header, optional search field and a
 * lazy list of items with favorites first.
 *
 * Dimensions:
 *   - width between 220dp and [maxWidth] (380dp by default).
 *   - list height at most 300dp, scrollable beyond that.
 */
@Composable
fun PillMenu(
    items: List<String>,
    current: String?,
    onSelect: (String) -> Unit,
    header: (@Composable RowScope.() -> Unit)?,
    searchable: Boolean,
    searchPlaceholder: String,
    showNamespace: Boolean,
    emptyText: String,
    favoriteModels: List<String>,
    onToggleFavorite: (String) -> Unit,
    noToolsModels: Set<String>,
    maxWidth: Dp = 380.dp,
) {
    // Search text lives in the menu itself, so it is discarded whenever the menu leaves
    // composition.
    var filter by remember { mutableStateOf("") }
    // The list becomes a set for membership checks; it is rebuilt only when favoriteModels stops
    // being equal to the previous key.
    val favoriteSet = remember(favoriteModels) { favoriteModels.toSet() }
    val filtered = remember(items, filter) {
        // Surrounding spaces are trimmed first, so a whitespace-only query shows every item. " m2
        // " becomes "m2" and matches "MiniMax/MiniMax-M2" case-insensitively; the namespace part
        // is searched as well.
        val q = filter.trim()
        if (q.isEmpty()) items else items.filter { it.contains(q, ignoreCase = true) }
    }
    // These two filters split the filtered list in two while keeping the order of items, not of
    // favoriteModels. A favourite that is absent from items never appears.
    val favoriteItems = remember(filtered, favoriteSet) {
        filtered.filter { favoriteSet.contains(it) }
    }
    // Holds every filtered item not in favoriteSet; together with favoriteItems it covers the
    // filtered list exactly once.
    val restItems = remember(filtered, favoriteSet) {
        filtered.filter { !favoriteSet.contains(it) }
    }

    // The popup card has a shadow but no tonal tint, and a border in the prompt colour.
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, borderPrompt),
        modifier = Modifier
            // Fixed 220dp floor, caller-supplied ceiling.
            .widthIn(min = 220.dp, max = maxWidth),
    ) {
        Column {
            // Optional header row above the search box.
            if (header != null) {
                // The header lambda runs in RowScope, so callers can use weight or alignment
                // inside it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { header() }
            }
            // When searchable is false no field is shown, filter stays "", and filtered is always
            // the full items list.
            if (searchable) {
                // Compact search field; filters items by case-insensitive
                // substring match.
                OutlinedTextField(
                    value = filter,
                    onValueChange = { filter = it },
                    placeholder = {
                        Text(
                            text = searchPlaceholder,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .heightIn(min = 34.dp),
                    textStyle = MaterialTheme.typography.bodySmall,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = seafoamBright,
                        unfocusedBorderColor = borderPrompt,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
            }
            // The divider is drawn even without a header or search field, so the list always
            // starts below a line.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 4.dp),
                color = borderPrompt,
            )
            // Past 300dp of rows the list scrolls, and only visible rows are composed.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // The same emptyText is shown whether items itself is empty or the search matched
                // nothing.
                if (filtered.isEmpty()) {
                    item("empty") {
                        Text(
                            text = emptyText,
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                    }
                } else {
                    // The favourites section and its header appear only when at least one
                    // favourite survives the filter.
                    if (favoriteItems.isNotEmpty()) {
                        item(key = "fav-header") { FavoriteHeader() }
                        // Favourite keys get a "fav-" prefix while other rows use the raw string,
                        // so "A" and "fav-A" can never clash. Every string in items becomes a key,
                        // and LazyColumn keys must be unique, so items is expected to hold
                        // distinct entries.
                        items(favoriteItems, key = { "fav-$it" }) { item ->
                            DropdownRow(
                                item = item,
                                selected = item == current,
                                showNamespace = showNamespace,
                                onClick = { onSelect(item) },
                                isFavorite = true,
                                noTools = item in noToolsModels,
                                onToggleFavorite = { onToggleFavorite(item) },
                            )
                        }
                        // The divider appears only when both groups are non-empty, so it never
                        // trails the last favourite alone.
                        if (restItems.isNotEmpty()) {
                            item(key = "fav-divider") { FavoriteDivider() }
                        }
                    }
                    // Non-favourite rows always get a star toggle too, so an item can be promoted
                    // from either group.
                    items(restItems, key = { it }) { item ->
                        DropdownRow(
                            item = item,
                            selected = item == current,
                            showNamespace = showNamespace,
                            onClick = { onSelect(item) },
                            isFavorite = false,
                            noTools = item in noToolsModels,
                            onToggleFavorite = { onToggleFavorite(item) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable item row. The label is split into name and namespace on request, followed
 * by optional no-tools badge, check mark and star toggle.
 */
@Composable
private fun DropdownRow(
    item: String,
    selected: Boolean,
    showNamespace: Boolean,
    onClick: () -> Unit,
    isFavorite: Boolean = false,
    noTools: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // "namespace/name": the part after the last '/' is the name.
    val name = if (showNamespace) {
        // The split uses the last slash: "MiniMax/MiniMax-M2" has idx 7, so the name is
        // "MiniMax-M2". For "a/b/c" the name is "c". A leading slash (idx 0) or no slash keeps the
        // whole string.
        val idx = item.lastIndexOf('/')
        if (idx > 0) item.substring(idx + 1) else item
    } else {
        item
    }
    val namespace = if (showNamespace) {
        val idx = item.lastIndexOf('/')
        // This mirrors the name split: "a/b/c" gives namespace "a/b", while "x" or "/x" gives
        // null, so no sub-line is drawn.
        if (idx > 0) item.substring(0, idx) else null
    } else {
        null
    }

    val rowBackground = if (hovered) dropdownHoverBg else Color.Transparent
    // Selected and hovered share one colour, so a selected row looks the same whether hovered or
    // not, apart from the background.
    val nameColor = when {
        selected -> dropdownHoverFg
        hovered -> dropdownHoverFg
        else -> textMain
    }

    // background comes before padding in the chain, so the hover fill covers the whole row
    // including its padding. The click has no ripple; hover colour is the only feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null) { onClick() }
            .background(rowBackground)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes all leftover width, so the badge, check and star stay
        // pinned to the right edge while long names get the ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            // Model name: truncate with ellipsis if it overflows the column
            // (very long names still read at a glance via the leading chars).
            Text(
                text = name,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.labelLarge,
                color = nameColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Namespace sits in its own muted sub-line. Same truncation
            // rule so wildly long namespaces don't push the star off the
            // right edge of the popup.
            namespace?.let { ns ->
                Text(
                    text = ns,
                    style = MaterialTheme.typography.labelSmall,
                    color = textMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Driven by membership in noToolsModels, independent of selection.
        if (noTools) {
            Spacer(Modifier.width(6.dp))
            NoToolsBadge()
        }
        // The check mark reuses nameColor, so it matches the selected name's colour.
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = nameColor,
            )
        }
        // PillMenu always passes a non-null lambda, so the star is shown in every menu row. The
        // IconButton handles its own click, so the row's onClick does not fire when the star is
        // pressed.
        if (onToggleFavorite != null) {
            IconButton(
                onClick = onToggleFavorite,
                modifier = Modifier.size(28.dp),
            ) {
                // Filled star for favourites and outlined star otherwise, with a matching
                // localized description for the action a press would take.
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (isFavorite) {
                        I18n.strings["pill.removeFromFavorites"]
                    } else {
                        I18n.strings["pill.addToFavorites"]
                    },
                    modifier = Modifier.size(16.dp),
                    tint = if (isFavorite) seafoamBright else textMuted,
                )
            }
        }
    }
}

/**
 * Small label marking a model without tool support. It is public, so it can be used outside the
 * dropdown; fill and border are translucent variants of modelNoTools at 12% and 45% alpha.
 */
@Composable
fun NoToolsBadge() {
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = modelNoTools.copy(alpha = 0.12f),
        border = BorderStroke(1.dp, modelNoTools.copy(alpha = 0.45f)),
    ) {
        Text(
            text = I18n.strings["pill.noToolsBadge"],
            style = MaterialTheme.typography.labelSmall,
            color = modelNoTools,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        )
    }
}

// Label above the favourite rows: a small filled star and the group name.
@Composable
private fun FavoriteHeader() {
    // The 14dp side padding matches DropdownRow's horizontal padding, so the star lines up with
    // the row text below it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(12.dp), tint = seafoamBright)
        Spacer(Modifier.width(6.dp))
        Text(I18n.strings["pill.favorites"], style = MaterialTheme.typography.labelSmall, color = textMuted)
    }
}

// Thin line between the favourites and the other rows.
@Composable
private fun FavoriteDivider() {
    // The same 14dp inset as the rows keeps the divider aligned with the group's content, not the
    // card edge.
    HorizontalDivider(modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp), color = borderPrompt)
}
