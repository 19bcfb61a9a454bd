package io.apis.ai.ui

/**
 * Sendet unter Linux eine System-Popup-Benachrichtigung über `notify-send`;
 * auf anderen Systemen geschieht nichts. Scheitert der Start des Prozesses,
 * wird das nur protokolliert.
 */
object NativeNotifications {

	fun show(title: String, message: String, isError: Boolean) {
		// A missing os.name falls back to "", so it counts as non-Linux.
		if (!System.getProperty("os.name", "").startsWith("Linux", ignoreCase = true)) return
		val icon = TrayIconAsset.file()
		val cmd = buildList {
			add("notify-send")
			add("-a"); add("Apis AI")
			if (icon != null) { add("-i"); add(icon.absolutePath) }
			add("-u"); add(if (isError) "critical" else "normal")
			add(title)
			// A blank body is left out, so only the title is shown.
			if (message.isNotBlank()) add(message)
		}
		try {
			// Started without waiting for it or reading its merged output.
			ProcessBuilder(cmd).redirectErrorStream(true).start()
		} catch (e: Exception) {
			log.debug("notify-send fehlgeschlagen: {}", e.message)
		}
	}
}
