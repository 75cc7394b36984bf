package de.brasatra.hdsky.ui

/**
 * 消耗随机掉落提示。
 */
fun PortalViewModel.consumeRandomDropNoticeRef(): () -> Unit = ConsumeRandomDropNoticeRef(this)
