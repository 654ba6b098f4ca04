package com.telvovel.ezftp.core

/**
 * Combines the system-bar, display-cutout and tappable-element insets into a
 * single value by taking their union, in that order.
 */
internal fun combineWindowInsets(
    systemBars: EdgeInsets,
    cutout: EdgeInsets,
    tappableElement: EdgeInsets,
): EdgeInsets = systemBars.union(cutout).union(tappableElement)
