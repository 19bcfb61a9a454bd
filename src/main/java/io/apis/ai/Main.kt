package io.apis.ai

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.I18n
import io.apis.ai.mcp.McpManager
import io.apis.ai.storage.SettingsStore
import io.apis.ai.ui.App
import io.apis.ai.ui.BackgroundTray
import io.apis.ai.ui.RenderFallback
import io.apis.ai.ui.createAnyBackgroundTray
import io.apis.ai.ui.logoResourceFor
import io.apis.ai.util.Autostart
import io.apis.ai.util.StartupGuard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.nio.file.Path
import javax.swing.SwingUtilities

private val log = LoggerFactory.getLogger("Apis.Main")

fun main(args: Array<String>) {
    // Einstellungen und abgestürzte Vorläufe werten wir VOR jedem UI-Setup
    // aus - der Renderer-Entscheid hängt am abgesicherten Modus und an der
    // GPU-Einstellung.
    val settings = SettingsStore.load()
    // A non-null result means an earlier start never reached ready. That alone turns on safe mode.
    val crashedStart = StartupGuard.detectCrashedStart()
    val safeMode = crashedStart != null
    // Stabilitäts-Default: Auf Linux rendern wir standardmäßig per Software
    // (Skiko-Renderer muss vor dem ersten AWT-/Compose-Zugriff gesetzt werden).
    // Von Hand gesetzte Umgebungsvariablen bzw. System-Properties
    // überschreiben wir dabei nicht.
    val renderApi = configureStableRendering(
        gpuRenderingEnabled = settings.gpuRenderingEnabled && !safeMode,
        safeMode = safeMode,
    )
    // Recorded after the renderer is chosen so the report holds the real renderApi. gpuRequested
    // keeps the raw setting, even when safe mode overrides it.
    val crashReport = StartupGuard.recordStart(
        version = "0.1.45",
        gpuRenderingEnabled = settings.gpuRenderingEnabled,
        safeMode = safeMode,
        renderApi = renderApi,
        crashed = crashedStart,
    )
    runApp(
        args = args,
        gpuRenderingEnabled = settings.gpuRenderingEnabled && !safeMode,
        crashReport = crashReport,
    )
}

/**
 * Setzt den Skiko-Renderer fuer die Plattform. Greift nur, wenn nichts schon
 * von aussen gesetzt wurde (Env `SKIKO_RENDER_API` bzw. Property `skiko.renderApi`).
 *
 * @return der gesetzte/erkannte Renderer-Name fuer den Start-Guard
 */
private fun configureStableRendering(gpuRenderingEnabled: Boolean, safeMode: Boolean): String {
    val explicitEnv = System.getenv("SKIKO_RENDER_API")?.takeIf { it.isNotBlank() }
    val explicitProp = System.getProperty("skiko.renderApi")?.takeIf { it.isNotBlank() }
    if (explicitEnv != null || explicitProp != null) {
        // When both are set, the environment variable wins. The property is non-null in this
        // branch, so orEmpty never yields an empty name here.
        val name = explicitEnv ?: explicitProp.orEmpty()
        log.info("Rendering: von außen erzwungen ({}); {}", name, StartupGuard.environmentSummary())
        return name
    }
    if (!isLinux()) {
        log.info("Rendering: Standard-Renderer der Plattform; {}", StartupGuard.environmentSummary())
        return "platform"
    }
    return if (gpuRenderingEnabled && !safeMode) {
        log.info("Rendering: GPU-Renderer aktiviert (experimentell), Software-Fallback-Watchdog aktiv; {}", StartupGuard.environmentSummary())
        "GPU"
    } else {
        // This is only set on the Linux software path. The GPU path leaves Skiko's own choice in
        // place.
        System.setProperty("skiko.renderApi", "SOFTWARE")
        log.info(
            "Rendering: Skiko-Software-Rendering aktiv ({}); {}",
            if (safeMode) "abgesicherter Modus nach Absturz" else "Hardware-Rendering in den Einstellungen aktivierbar",
            StartupGuard.environmentSummary(),
        )
        "SOFTWARE"
    }
}

/**
 * A missing os.name counts as non-Linux.
 */
private fun isLinux(): Boolean = (System.getProperty("os.name") ?: "").lowercase().contains("linux")

/** Zeigt das Hauptfenster wieder an und holt es nach vorn. */
private fun showMainWindow(windowRef: WindowRef) {
    val win = windowRef.window ?: return
    val run = {
        try {
            win.isVisible = true
            win.toFront()
            win.requestFocus()
        } catch (e: Exception) {
            log.warn("Fenster anzeigen fehlgeschlagen: {}", e.message)
        }
    }
    // Window calls must run on the EDT. Run inline when already there, otherwise post it.
    if (SwingUtilities.isEventDispatchThread()) run() else SwingUtilities.invokeLater { run() }
}

/** Versteckt das Hauptfenster (App bleibt aktiv – sie läuft im Hintergrund weiter). */
private fun hideMainWindow(windowRef: WindowRef) {
    val win = windowRef.window ?: return
    val run = {
        try {
            win.isVisible = false
            log.info("Fenster ins Tray versteckt")
        } catch (e: Exception) {
            log.warn("Fenster verstecken fehlgeschlagen: {}", e.message)
        }
    }
    if (SwingUtilities.isEventDispatchThread()) run() else SwingUtilities.invokeLater { run() }
}

private fun disposeTray(trayState: MutableState<BackgroundTray?>) {
    trayState.value?.dispose()
    // Clear the state after disposing. A repeated call is then a no-op, and the effect above can
    // create a fresh tray later.
    trayState.value = null
}

/** Hauptprozess beenden: Controller herunterfahren, dann die App beenden. */
private fun exitApp(
    exitingState: MutableState<Boolean>,
    trayState: MutableState<BackgroundTray?>,
    controller: ChatController,
    app: ApplicationScope,
) {
    // The tray's quit action and the window's close request can both reach this. The flag makes
    // shutdown and exit run only once.
    if (exitingState.value) return
    exitingState.value = true
    log.info("Apis AI wird beendet")
    disposeTray(trayState)
    // Beenden nicht am AWT-EDT blockieren lassen, damit sich der
    // Beenden-Klick nicht wie ein eingefrorenes UI anfühlt.
    Thread {
        try {
            runBlocking { controller.shutdown() }
        } catch (e: Exception) {
            log.warn("Shutdown-Fehler: {}", e.message)
        }
        // Exit is posted back to the EDT only after shutdown has returned or failed, so a shutdown
        // error still ends the app.
        SwingUtilities.invokeLater { app.exitApplication() }
    }.start()
}

private fun runApp(args: Array<String>, gpuRenderingEnabled: Boolean, crashReport: Path?) = application {
    // Only the exact argument matches. Other spellings start the app normally.
    val startMinimized = args.contains("--minimized")
    // Controller einmalig anlegen und initialisieren.
    val controller = remember { ChatController(McpManager()).also { it.init() } }
    // I18n an die eingestellte Sprache binden.
    I18n.setLanguage(controller.settings.language)

    // Startup-Guard: nach einem abgestürzten Start den Bericht an den
    // Controller melden.
    LaunchedEffect(Unit) {
        crashReport?.let { controller.notifyRenderSafeMode(it.toString()) }
    }

    val windowRef = remember { WindowRef() }
    val trayState = remember { mutableStateOf<BackgroundTray?>(null) }
    // null = nichts anstehend; false = Beenden; true = ins Tray verstecken.
    val pendingCloseState = remember { mutableStateOf<Boolean?>(null) }
    val exitingState = remember { mutableStateOf(false) }

    // Benachrichtigungen über abgeschlossene geplante Läufe sollen auch landen,
    // wenn gerade kein Fenster sichtbar ist - deshalb Tray-Callback, kein Compose.
    remember {
        // Registered inside remember so the callback is set once, not on every recomposition.
        // Without a tray the notification is dropped.
        controller.setOnScheduledRunFinished { title, body, isError ->
            trayState.value?.showNotification(title, body, isError)
        }
    }

    // Autostart-Eintrag an die Einstellung anpassen (Schreibzugriff auf IO).
    LaunchedEffect(controller.settings.autostartEnabled) {
        val enabled = controller.settings.autostartEnabled
        val ok = withContext(Dispatchers.IO) { Autostart.setEnabled(enabled) }
        // A warning is logged only when enabling fails. Failing to remove the entry stays silent
        // here.
        if (!enabled || ok) return@LaunchedEffect
        log.warn("Autostart-Eintrag konnte nicht geschrieben werden (Details: Logger Apis.Autostart)")
    }

    // Hintergrunddienst: solange aktiv UND ein Tray verfügbar ist, wird beim
    // x nur das Fenster versteckt.
    val backgroundService = controller.settings.backgroundServiceEnabled
    LaunchedEffect(backgroundService) {
        val wantTray = controller.settings.backgroundServiceEnabled
        // Create a tray only when none exists, so restarts of this effect never stack a second
        // tray.
        if (wantTray && trayState.value == null) {
            // Tray-Fabrik kann kurz blockieren -> nicht am EDT
            val tray = withContext(Dispatchers.Default) { createAnyBackgroundTray() }
            // The factory may return null when no tray is available. Close requests then exit
            // instead of hiding, because keepInTray needs a tray.
            trayState.value = tray
            tray?.apply {
                onOpen = { showMainWindow(windowRef) }
                onQuit = { exitApp(exitingState, trayState, controller, this@application) }
            }
        } else if (!wantTray && trayState.value != null) {
            disposeTray(trayState)
        }
    }

    // Whisper-Spracheingabe: Auto-Start des Speech-Servers abgleichen, sobald
    // sich eine der relevanten Einstellungen ändert.
    val speechSyncKeys = arrayOf<Any?>(
        controller.settings.whisperServerAutoStart,
        controller.settings.speechEnabled,
        controller.settings.speechBackend,
        controller.settings.whisperServerBinary,
        controller.settings.whisperModelPath,
        controller.settings.whisperServerPort,
    )
    // The spread array makes every listed setting a key. Changing any one of them reruns the sync.
    LaunchedEffect(*speechSyncKeys) {
        controller.speech.syncAutoStartPreference()
    }

    // Schließen-Entscheidung aus onCloseRequest (nicht-suspendierend) hier im
    // Compose-Kontext ausführen, wo coroutinenbasiertes Beenden möglich ist.
    LaunchedEffect(pendingCloseState.value) {
        when (pendingCloseState.value) {
            // Reset to null before acting. The effect is keyed on this value, so a second close
            // with the same decision must change the key again to fire.
            true -> { pendingCloseState.value = null; hideMainWindow(windowRef) }
            false -> { pendingCloseState.value = null; exitApp(exitingState, trayState, controller, this@application) }
            null -> Unit
        }
    }

    DisposableEffect(Unit) {
        onDispose { disposeTray(trayState) }
    }

    val state = rememberWindowState(width = 1280.dp, height = 800.dp)
    // Fenster-Icon passend zum gewählten Theme.
    val windowIcon = painterResource(logoResourceFor(controller.settings.themeId))
    Window(
        onCloseRequest = {
            // x beendet die App, außer der Hintergrunddienst ist aktiv UND ein
            // Tray verfügbar: dann nur „ins Tray verstecken".
            val keepInTray = controller.settings.backgroundServiceEnabled && trayState.value != null
            pendingCloseState.value = keepInTray
            log.info(
                "Fenster geschlossen: {} (Background={}, Tray={})",
                if (keepInTray) "ins Tray" else "App beenden",
                controller.settings.backgroundServiceEnabled,
                trayState.value != null,
            )
        },
        state = state,
        title = "Apis AI",
        icon = windowIcon,
    ) {
        // Fenster-Referenz für Tray-Aktionen (show/hide) festhalten.
        SideEffect { windowRef.window = window }

        // Startup-Guard: den Start erst als erfolgreich markieren, wenn der
        // erste Frame über den Skia-Layer läuft; findet sich die Layer nicht,
        // gilt der Start nach 50 Versuchen trotzdem als erfolgreich.
        LaunchedEffect(window) {
            // Try up to 50 times, waiting 100 ms after each miss, so about 5 s at most. `any`
            // stops at the first success. The ready mark then comes from the first-frame callback,
            // not from this loop.
            val parked = (0 until 50).any {
                RenderFallback.onFirstFrame(window) { StartupGuard.markReady() }
                    .also { if (!it) delay(100) }
            }
            // If no layer was found, mark the start ready here anyway. Otherwise the next launch
            // would be treated as a crash and start in safe mode.
            if (!parked) {
                log.warn("Startup-Guard: Skia-Layer nicht gefunden - Start gilt trotzdem als erfolgreich")
                StartupGuard.markReady()
            }
        }
        // Experimenteller GPU-Start: Software-Fallback-Watchdog an die
        // Skia-Layer hängen.
        if (gpuRenderingEnabled) {
            LaunchedEffect(window) {
                // Same retry pattern as the startup guard, but with 30 tries, so about 3 s before
                // giving up on the watchdog.
                val armed = (0 until 30).any {
                    RenderFallback.install(window) {
                        controller.notifyRenderFallback()
                    }.also { if (!it) delay(100) }
                }
                if (!armed) log.warn("GPU-Fallback-Watchdog konnte die Skia-Layer nicht finden")
            }
        }

        // Start mit --minimized (z. B. für Autostart): direkt ins Tray, aber nur
        // wenn ein Tray existiert – sonst bleibt das Fenster sichtbar.
        val minimizedToTray = remember { mutableStateOf(false) }
        LaunchedEffect(startMinimized, trayState.value) {
            if (!startMinimized) return@LaunchedEffect
            // This effect is also keyed on the tray. If the tray arrives after the window, the
            // window is hidden then.
            if (trayState.value == null) {
                window.isVisible = true
                log.warn("Start mit --minimized, aber kein Tray verfügbar: Fenster bleibt sichtbar")
            } else if (!minimizedToTray.value) {
                minimizedToTray.value = true
                window.isVisible = false
            }
        }

        App(controller = controller)
    }
}
