package io.apis.ai.model

import kotlinx.serialization.Serializable

/** Woher ein neuer Chat seinen Titel bekommt: vom Modell oder aus der ersten Nutzernachricht. */
@Serializable
enum class ChatTitleMode { AI_GENERATED, FIRST_USER_MESSAGE }
