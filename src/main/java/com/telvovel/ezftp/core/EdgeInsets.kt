package com.telvovel.ezftp.core

/**
 * Window insets in pixels, one value per side.
 */
data class EdgeInsets(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Per side, the larger of the two, so the result clears both.
     */
    fun union(other: EdgeInsets): EdgeInsets = EdgeInsets(
        left = maxOf(left, other.left),
        top = maxOf(top, other.top),
        right = maxOf(right, other.right),
        bottom = maxOf(bottom, other.bottom),
    )
}
