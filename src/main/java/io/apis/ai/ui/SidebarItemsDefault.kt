package io.apis.ai.ui

/** Standard-`contentType` für Listeneinträge: liefert für jedes Element null. */
internal val SidebarItemsDefault: (Any?) -> Any? = { null }
