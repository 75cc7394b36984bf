/*
 * Turns a LotteryStore instance into a no-argument callback that runs its recoverCreate.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.LotteryStore

class RecoverCreateAction(private val store: LotteryStore) : () -> Unit {
    override fun invoke() = store.recoverCreate()
}
