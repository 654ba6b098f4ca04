/*
 * Flattens trees of entries of any type into one depth-first list of Nodes. Each Node records the
 * slash-joined path of its parent folders, and roots sit at the empty path.
 */
package com.telvovel.ezftp.core

object TransferPlanner {

    data class Node(
        val name: String,
        val relativeDir: String,
        val directory: Boolean,
        val size: Long,
        val sourceId: String
    )

    suspend fun <T> flatten(
        roots: List<T>,
        id: (T) -> String,
        name: (T) -> String,
        isDirectory: (T) -> Boolean,
        size: (T) -> Long,
        children: suspend (T) -> List<T>
    ): List<Node> {
        val out = mutableListOf<Node>()
        suspend fun walk(entry: T, relativeDir: String) {
            val entryName = name(entry)
            if (!isDirectory(entry)) {
                out += Node(entryName, relativeDir, false, size(entry), id(entry))
                return
            }
            // For example, root folder a holding folder b holding file f yields relativeDir values
            // "", "a" and "a/b".
            val dirRelative = if (relativeDir.isEmpty()) entryName else "$relativeDir/$entryName"
            // Folders get size 0 and are added before any of their own contents.
            out += Node(entryName, relativeDir, true, 0, id(entry))
            children(entry).forEach { walk(it, dirRelative) }
        }
        roots.forEach { walk(it, "") }
        return out
    }

    fun fileCount(nodes: List<Node>): Int = nodes.count { !it.directory }

    fun joinRelative(relativeDir: String, name: String): String =
        if (relativeDir.isEmpty()) name else "$relativeDir/$name"
}
