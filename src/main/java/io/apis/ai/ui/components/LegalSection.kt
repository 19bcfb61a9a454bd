package io.apis.ai.ui.components

/** The tabs of the legal dialog: the I18n key of the tab label and the text file under legal/. */
enum class LegalSection(val key: String, val resource: String) {
    IMPRINT("legal.imprint", "imprint.txt"),
    PRIVACY("legal.privacy", "privacy.txt"),
}

/** Anchor whose class loader reads the bundled legal texts. */
object LegalResources
