/*
 * The two navigation layouts the UI can switch between.
 */
package de.brasatra.hdsky.ui

enum class NavigationStyle { BOTTOM, LIQUID }
