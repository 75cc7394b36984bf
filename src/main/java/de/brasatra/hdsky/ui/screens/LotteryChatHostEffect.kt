/*
 * Disposable effect that calls LotteryStore.host(true) on entering composition and host(false) on
 * disposal, keeping both calls paired.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import de.brasatra.hdsky.ui.LotteryStore

internal val lotteryChatHostEffect: DisposableEffectScope.() -> DisposableEffectResult = {
    LotteryStore.host(true)
    onDispose {
        LotteryStore.host(false)
    }
}
