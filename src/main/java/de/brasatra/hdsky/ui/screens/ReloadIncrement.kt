/*
 * No-argument callback adding one to the held Compose int state each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableIntState

/** 递增重载号以触发重新加载。 */
internal class ReloadIncrement(private val reload: MutableIntState) : () -> Unit {
    override fun invoke() {
        reload.intValue++
    }
}
