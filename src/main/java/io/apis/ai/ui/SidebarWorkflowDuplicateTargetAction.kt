/*
 * Stores the captured workflow in shared Compose state as the duplicate target, so composables
 * reading duplicateTarget recompose.
 */
package io.apis.ai.ui

import androidx.compose.runtime.MutableState

import io.apis.ai.model.Workflow

class SidebarWorkflowDuplicateTargetAction(
    private val workflow: Workflow,
    private val duplicateTarget: MutableState<Workflow?>
) : () -> Unit {
    override fun invoke() {
    duplicateTarget.value = workflow
    }
}
