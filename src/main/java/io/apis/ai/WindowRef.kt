package io.apis.ai

import java.awt.Window

/** Holds an AWT [Window] handle, or null when none has been set. */
internal class WindowRef {
    /**
     * Null until assigned, so every reader must handle the unset case.
     */
    var window: Window? = null
}
