/*
 * Makes the captured custom script the controller's active one, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.CustomScript

class SidebarScriptSelectAction(
    private val controller: ChatController,
    private val script: CustomScript
) : () -> Unit {
    override fun invoke() {
    controller.setActiveScript(script.id)
    }
}
