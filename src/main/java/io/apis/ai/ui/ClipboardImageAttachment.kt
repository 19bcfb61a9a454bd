/*
 * Returns the clipboard image as an attachment, or null when there is none.
 */
package io.apis.ai.ui

import io.apis.ai.model.ImageAttachment

internal fun clipboardImageAttachment(): ImageAttachment? = readClipboardImage()
