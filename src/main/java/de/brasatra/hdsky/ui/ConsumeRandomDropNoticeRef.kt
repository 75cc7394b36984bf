/*
 * Wraps a view model in a callable object; invoking it calls consumeRandomDropNotice on that same
 * instance.
 */
package de.brasatra.hdsky.ui

/**
 * 消耗随机掉落提示。
 */
fun PortalViewModel.consumeRandomDropNoticeRef(): () -> Unit = ConsumeRandomDropNoticeRef(this)

internal class ConsumeRandomDropNoticeRef(
    private val receiver: PortalViewModel,
) : () -> Unit {
    override operator fun invoke() {
        receiver.consumeRandomDropNotice()
    }
}
