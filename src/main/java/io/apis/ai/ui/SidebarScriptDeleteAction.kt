/*
 * Deletes the captured custom script through the controller, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.CustomScript

class SidebarScriptDeleteAction(
    private val controller: ChatController,
    private val script: CustomScript
) : () -> Unit {
    override fun invoke() {
    controller.deleteScript(script.id)
    }
}
