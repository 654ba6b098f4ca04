package com.telvovel.ezftp.core

/**
 * Pure helpers for the checkbox-style selection model of a pane. All
 * operations are immutable: they return new collections rather than
 * mutating their inputs.
 */
object PaneSelection {
    /**
     * Returns [ids] toggled around [id]: removed if present, added if
     * absent.
     */
    fun toggle(ids: Set<String>, id: String): Set<String> {
        return if (id in ids) ids - id else ids + id
    }

    /**
     * After a [toggle], decide which id should be treated as the primary
     * "focused" row.
     *
     *  - If [toggledId] is still selected after the toggle, return it.
     *  - Otherwise fall back to [previousPrimary] if it's still in
     *    [ids], and finally to the first remaining id in the set's
     *    iteration order.
     *  - Returns null only when [ids] is empty.
     */
    fun primaryAfterToggle(
        ids: Set<String>,
        toggledId: String,
        previousPrimary: String?,
    ): String? {
        if (toggledId in ids) return toggledId
        if (previousPrimary != null && previousPrimary in ids) return previousPrimary
        return ids.firstOrNull()
    }

    /** All ids in [items], as a fresh set. */
    fun selectAll(items: List<SelectedItem>): Set<String> =
        items.mapTo(LinkedHashSet()) { it.id }

    /**
     * True iff every id in [items] is currently in [ids]. Empty [items]
     * returns false.
     */
    fun allSelected(ids: Set<String>, items: List<SelectedItem>): Boolean {
        val all = selectAll(items)
        // The emptiness guard matters because all() on an empty set returns true, which would
        // count an empty pane as fully selected.
        return all.isNotEmpty() && all.all { it in ids }
    }

    /**
     * Header "select all / deselect all" toggle. If every visible row is
     * already selected the new state is empty (deselect all); otherwise
     * the new state is the full visible id set (select all).
     */
    fun selectAllOrDeselectAll(ids: Set<String>, items: List<SelectedItem>): Set<String> =
        when {
            items.isEmpty() -> emptySet()
            // Selected ids that aren't among [items] are dropped in both branches, so the result
            // only ever holds visible ids.
            allSelected(ids, items) -> emptySet()
            else -> selectAll(items)
        }

    /**
     * Aggregate stats for a selection: total, file and directory counts,
     * and the summed size of the files (directories don't count).
     */
    fun summary(items: List<SelectedItem>): SelectionSummary {
        var files = 0
        var dirs = 0
        // Long accumulator: three 1 GiB files already total 3,221,225,472 bytes, past Int's
        // maximum.
        var bytes = 0L
        for (item in items) {
            if (item.directory) {
                dirs++
            } else {
                files++
                bytes += item.size
            }
        }
        return SelectionSummary(
            items.size,
            files,
            dirs,
            bytes,
        )
    }

    /**
     * Filter [ids] so it only contains entries that are still present in
     * the visible [present] set.
     */
    fun prune(ids: Set<String>, present: Set<String>): Set<String> {
        // The result keeps the iteration order of [ids], so primaryAfterToggle's fallback to the
        // first id stays in selection order.
        if (ids.isEmpty()) return emptySet()
        // A simple intersection: keep what's still here.
        return ids.filterTo(LinkedHashSet()) { it in present }
    }
}
