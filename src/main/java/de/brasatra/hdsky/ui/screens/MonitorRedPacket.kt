/*
 * Suspending wrapper that forwards uid to the model's monitor call.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.ui.RedPacketViewModel

suspend fun monitorRedPacket(model: RedPacketViewModel, uid: Long) {
    model.monitor(uid)
}
