/*
 * Lists four pages with display labels; OVERVIEW includes every page, others include only
 * themselves.
 */
package de.brasatra.hdsky.ui.screens

enum class SecretaryLifePage(val label: String) {
    OVERVIEW("人生概览"),
    STORY("当前故事"),
    ATTRIBUTES("人物属性"),
    TIMELINE("人生足迹");

    fun includes(page: SecretaryLifePage) = this == OVERVIEW || this == page
}
