/*
 * Sort orders for Emby lists, each with the label it displays.
 */
package de.brasatra.hdsky.model

enum class EmbySortMode(val label: String) {
    RECENT("最近添加"),
    NAME("名称"),
    YEAR("年份"),
}
