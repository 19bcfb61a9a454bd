package io.apis.ai.model

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object EnvironmentContext {
    /**
     * Default uses the system clock and zone; pass a fixed value for repeatable output.
     */
    fun build(now: ZonedDateTime = ZonedDateTime.now()): String {
        // Locale.ENGLISH keeps the weekday name English whatever the default locale.
        val date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd (EEEE)", Locale.ENGLISH))
        val time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ENGLISH))
        val zone = now.zone
        val offset = now.offset.id
        val os = System.getProperty("os.name") ?: ""
        val osVersion = System.getProperty("os.version") ?: ""
        val arch = System.getProperty("os.arch") ?: ""
        val javaVersion = System.getProperty("java.version") ?: ""
        val locale = Locale.getDefault().toString()
        val user = System.getProperty("user.name") ?: ""

        return buildString {
            appendLine("[System metadata - not from the user. Current environment at request time:]")
            appendLine("Current date: $date")
            appendLine("Current time: $time")
            appendLine("Timezone: $zone (UTC$offset)")
            appendLine("Operating system: $os $osVersion ($arch)")
            appendLine("Java: $javaVersion")
            appendLine("Locale: $locale")
            // The user line is dropped when the name is blank or missing.
            if (user.isNotBlank()) appendLine("User: $user")
        }.trim()
    }
}
