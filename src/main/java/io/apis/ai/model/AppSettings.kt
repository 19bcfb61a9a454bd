/*
 * Holds the application's whole settings state as one immutable, serializable value in which every
 * property has a default. When kotlinx.serialization decodes stored data that lacks a property, it
 * fills that property from these defaults. Changes are made by building a new instance, for
 * instance with the data-class copy function.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * The enum and nested config types used here must also be serializable for this annotation to
 * compile. Some defaults have to agree but are stored separately. speechBaseUrl points at port
 * 8081 and whisperServerPort is also 8081, so changing one does not move the other. Units differ
 * by field: compressionThreshold is a ratio (0.75), speechSilenceMs is milliseconds (1200 means
 * 1.2 seconds), shellCommandTimeoutSeconds is seconds, and maxHandoverChars counts characters.
 */
@Serializable
data class AppSettings(
    val providers: List<ProviderConfig> = emptyList(),
    val activeProviderId: String = "ollama",
    val favoriteModels: List<String> = emptyList(),
    val allowedFolders: List<String> = emptyList(),
    val mcpServers: List<McpServerConfig> = emptyList(),
    val modelToolProfiles: List<ModelToolProfile> = emptyList(),
    val internalSystemPromptVersion: Int = 13,
    val userSystemPrompt: String = "",
    val temperature: Double = 0.7,
    val maxTurns: Int = 0,
    val compressionThreshold: Double = 0.75,
    val keepMessagesOnCompression: Int = 8,
    val keepTokensOnCompression: Int = 0,
    val pruneToolResults: Boolean = false,
    val maxTokens: Int = 8192,
    val allowAIDeleteFiles: Boolean = false,
    val shellSandboxEnabled: Boolean = true,
    val shellSandboxPolicy: ShellPolicyMode = ShellPolicyMode.WHITELIST,
    val shellSandboxCommands: String = "",
    val shellCommandTimeoutSeconds: Int = 30,
    val themeId: ThemeId = ThemeId.SUNSET,
    val themeMode: ThemeMode = ThemeMode.DARK,
    val fontScale: Float = 1.0f,
    val chatTitleMode: ChatTitleMode = ChatTitleMode.AI_GENERATED,
    val language: String = "en",
    val checkForUpdatesOnStartup: Boolean = true,
    val gpuRenderingEnabled: Boolean = false,
    // Reminder configuration
    val openTasksReminderEnabled: Boolean = true,
    val openTasksReminderIntervalToolcalls: Int = 10,
    val toolFailureReminderEnabled: Boolean = true,
    val toolFailureReminderThreshold: Int = 3,
    val learningModeReminderEnabled: Boolean = true,
    val learningModeReminderIntervalTurns: Int = 3,
    val enterSendsMessage: Boolean = true,
    val sendEnvironmentContext: Boolean = false,
    // Background execution
    val backgroundServiceEnabled: Boolean = false,
    val autostartEnabled: Boolean = false,
    val backgroundNotifications: BackgroundNotifications = BackgroundNotifications.OFF,
    // Context handover transcript cap
    val maxHandoverChars: Int = 60_000,
    // Speech-to-text
    val speechEnabled: Boolean = false,
    val speechBackend: SpeechBackend = SpeechBackend.WHISPER_CPP,
    val speechBaseUrl: String = "http://127.0.0.1:8081",
    val speechApiKey: String = "",
    val speechModel: String = "whisper-1",
    val speechLanguage: String = "",
    // Voice activity detection: level threshold and trailing silence in milliseconds
    val speechVadThreshold: Double = 0.008,
    val speechSilenceMs: Int = 1200,
    // Local whisper.cpp server
    val whisperServerBinary: String = "",
    val whisperModelPath: String = "",
    val whisperServerPort: Int = 8081,
    val whisperServerAutoStart: Boolean = false
)
