package io.apis.ai.util

/** Replaces a leading `~` in [path] with [home]; a `~` anywhere else stays as it is. */
fun expandLeadingTilde(path: String, home: String = System.getProperty("user.home")): String =
    if (path.startsWith("~")) home + path.substring(1) else path
