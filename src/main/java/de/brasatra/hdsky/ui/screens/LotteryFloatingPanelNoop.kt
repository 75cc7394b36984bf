/*
 * Shared callback object whose invocation does nothing and returns Unit.
 */
package de.brasatra.hdsky.ui.screens

private object LotteryFloatingPanelNoop : () -> Unit {
    override fun invoke() = Unit
}
