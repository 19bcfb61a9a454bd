package io.apis.ai.ui

import io.apis.ai.model.WorkflowRunState

/** Workflow-Durchläufe-Sortierkonvention: neueste zuerst. */
internal val SidebarRunsByStartDesc =
    compareByDescending<WorkflowRunState> { it.startedAt }
