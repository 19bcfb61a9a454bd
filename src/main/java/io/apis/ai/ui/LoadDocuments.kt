/*
 * Loads each file as a document attachment in order, dropping any that DocumentUtil returns null
 * for.
 */
package io.apis.ai.ui

import io.apis.ai.model.DocumentAttachment
import io.apis.ai.util.DocumentUtil

import java.io.File

internal fun loadDocuments(files: Array<File>): List<DocumentAttachment> = files.mapNotNull { DocumentUtil.loadDocumentFile(it.toPath()) }
