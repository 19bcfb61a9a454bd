/*
 * Defines the settings page's sub-tabs as an enum whose constants each carry a Material icon,
 * while their labels are looked up from the localization strings on every read.
 */
package io.apis.ai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector
import io.apis.ai.i18n.I18n

/**
 * The six sub-tabs of the settings page, each with its icon and a
 * localized label.
 */
enum class SettingsTab(val icon: ImageVector) {
    APPEARANCE(Icons.Filled.Palette),
    PROVIDERS(Icons.Filled.Cloud),
    SYSTEM(Icons.Filled.Dns),
    SKILLS(Icons.Filled.Extension),
    PARAMS(Icons.Filled.Tune),
    LEGAL(Icons.Filled.Gavel);

    /**
     * This is a getter rather than a stored value, so each read goes through I18n.strings and
     * reflects the current strings; the exhaustive when requires a key for any added constant.
     */
    val label: String
        get() = when (this) {
            APPEARANCE -> I18n.strings.get("settings.tabAppearance")
            PROVIDERS -> I18n.strings.get("settings.tabProviders")
            // SKILLS takes its label from the settings.tabExtensions key.
            SKILLS -> I18n.strings.get("settings.tabExtensions")
            SYSTEM -> I18n.strings.get("settings.tabSystem")
            PARAMS -> I18n.strings.get("settings.tabParams")
            LEGAL -> I18n.strings.get("settings.tabLegal")
        }
}
