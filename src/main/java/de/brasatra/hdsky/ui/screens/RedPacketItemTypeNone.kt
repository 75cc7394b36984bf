package de.brasatra.hdsky.ui.screens

/**
 * Content type function returning null for any item given.
 */
object RedPacketItemTypeNone : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
