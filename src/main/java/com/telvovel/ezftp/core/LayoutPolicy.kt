/*
 * Chooses side-by-side panes from 600 dp up; 599 gives stacked tabs.
 */
package com.telvovel.ezftp.core

object LayoutPolicy {
    const val SIDE_BY_SIDE_MIN_DP = 600
    fun paneLayout(widthDp: Int): PaneLayout =
        if (widthDp >= SIDE_BY_SIDE_MIN_DP) {
            PaneLayout.SideBySide
        } else {
            PaneLayout.StackedTabs
        }
}
