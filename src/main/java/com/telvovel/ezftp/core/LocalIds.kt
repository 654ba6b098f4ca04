package com.telvovel.ezftp.core

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Local ids are opaque strings such as `imports:...`, `file:...`,
 * `tree:...::...`, `content:...` or `abs:...`.
 */
object LocalIds {
    const val IMPORTS = "imports:"
    fun importsDir(relative: String) = if (relative.isBlank()) IMPORTS else IMPORTS + relative
    fun file(relative: String) = "file:$relative"
    fun tree(treeUri: String, documentUri: String) =
        "tree:${url(treeUri)}::${url(documentUri)}"
    fun content(uri: String) = "content:$uri"

    fun isImports(id: String) = id.startsWith(IMPORTS)
    fun isFile(id: String) = id.startsWith("file:")
    fun isTree(id: String) = id.startsWith("tree:")
    fun isContent(id: String) = id.startsWith("content:")

    /** Id for an absolute path. */
    fun abs(path: String) = "abs:$path"
    fun isAbs(id: String) = id.startsWith("abs:")
    fun absPath(id: String): String {
        require(isAbs(id))
        return id.removePrefix("abs:")
    }

    fun importsRelative(directoryId: String): String {
        require(isImports(directoryId))
        return directoryId.removePrefix(IMPORTS)
    }

    fun fileRelative(fileId: String): String {
        require(isFile(fileId))
        return fileId.removePrefix("file:")
    }

    private fun url(value: String) =
        // URLEncoder is written for form parameters (space becomes '+'); a
        // synthetic id is a path component, where '+' would change the value.
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    fun decodeUrl(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

    fun parseTree(id: String): Pair<String, String> {
        require(isTree(id))
        val body = id.removePrefix("tree:")
        val splitAt = body.indexOf("::")
        require(splitAt > 0) { "Folder id is damaged" }
        return decodeUrl(body.substring(0, splitAt)) to decodeUrl(body.substring(splitAt + 2))
    }
}
