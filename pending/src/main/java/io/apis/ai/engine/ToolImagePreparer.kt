package io.apis.ai.engine

import io.apis.ai.model.ImageAttachment

// Höchstens 4 Bilder pro Tool-Aufruf.
internal fun prepareToolImages(session: ChatSession, images: List<ImageAttachment>): List<ImageAttachment> =
    images.take(4).map { session.normalizeToolImage(it) }
