package de.brasatra.hdsky.ui

/**
 * Holds the view model, so each call consumes its current random-drop notice.
 */
internal class ConsumeRandomDropNoticeRef(
    private val receiver: PortalViewModel,
) : () -> Unit {
    override operator fun invoke() {
        receiver.consumeRandomDropNotice()
    }
}
