/*
 * Loads each file as an image attachment in order, skipping any that ImageUtil returns null for.
 */
package io.apis.ai.ui

import io.apis.ai.model.ImageAttachment
import io.apis.ai.util.ImageUtil

import java.io.File

internal fun loadImages(files: Array<File>): List<ImageAttachment> = files.mapNotNull { ImageUtil.loadImageFile(it.toPath()) }
