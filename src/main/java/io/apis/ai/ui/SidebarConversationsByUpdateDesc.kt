package io.apis.ai.ui

import io.apis.ai.model.Conversation

/** Navigations-Sortierkonvention: zuletzt aktualisiert zuerst. */
internal val SidebarConversationsByUpdateDesc =
    compareByDescending<Conversation> { it.updatedAt }
