package de.brasatra.hdsky.ui.screens

// Default item key selector: no key for any item.
object NoItemKey : (Any?) -> Void? {
    /**
     * Void? has null as its only value, so this never yields a real key.
     */
    override fun invoke(item: Any?): Void? = null
}
