/*
 * Names the two pane arrangements: side by side or stacked tabs.
 */
package com.telvovel.ezftp.core

enum class PaneLayout { SideBySide, StackedTabs }
