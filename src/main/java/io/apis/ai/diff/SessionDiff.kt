/*
 * Sums per-file changes into session totals, and every count is recomputed from files on each
 * access.
 */
package io.apis.ai.diff

data class SessionDiff(val files: List<FileChange> = emptyList()) {
    val fileCount: Int get() = files.size
    val added: Int get() = files.sumOf { it.added }
    val removed: Int get() = files.sumOf { it.removed }
    val isEmpty: Boolean get() = files.isEmpty()

    companion object {
        val EMPTY: SessionDiff = SessionDiff()
    }
}
