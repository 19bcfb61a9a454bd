@file:JvmName("NativeTrayKt")

package io.apis.ai.ui

import org.slf4j.LoggerFactory

/**
 * NativeTray and its companion both use this logger; its name is fixed rather than taken from a
 * class.
 */
internal val log = LoggerFactory.getLogger("Apis.NativeTray")

/**
 * Erzeugt ein Hintergrund-Tray: bevorzugt das StatusNotifierItem-Tray
 * ([NativeTray]), sonst [AppTray] als Fallback.
 */
fun createAnyBackgroundTray(): BackgroundTray? = NativeTray.create() ?: AppTray.create()
