/*
 * One card cell at a position, unopened by default, with an optional prize and net.
 */
package de.brasatra.hdsky.model

data class ScratchCell(val position: Int, val opened: Boolean = false, val prize: Long? = null, val net: Long? = null)
