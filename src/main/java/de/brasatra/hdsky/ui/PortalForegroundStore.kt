package de.brasatra.hdsky.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether some portal UI is in the foreground (the activity started, or the system overlay shown);
 * pollers pause while none is.
 */
object PortalForegroundStore {
    private val sources = mutableSetOf<String>()
    private val mutableActive = MutableStateFlow(false)
    val active: StateFlow<Boolean> = mutableActive.asStateFlow()

    @Synchronized
    fun setActive(source: String, value: Boolean) {
        if (value) sources += source else sources -= source
        mutableActive.value = sources.isNotEmpty()
    }
}

/** Keeps [PortalForegroundStore.active] in step with the hosting lifecycle. */
@Composable
fun BindPortalForeground() {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val lifecycle = owner.lifecycle
        PortalForegroundStore.setActive("activity", lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val observer = LifecycleEventObserver { _, _ ->
            PortalForegroundStore.setActive("activity", lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            PortalForegroundStore.setActive("activity", false)
        }
    }
}
