/*
 * Keeps one CSRF token and coroutine mutex per server, keyed by the url lowercased without
 * trailing slashes, so equivalent urls share state.
 */
package de.brasatra.hdsky.data

import kotlinx.coroutines.sync.Mutex

class PortalCsrfState private constructor() {
    @Volatile
    var token: String = ""
    val mutex = Mutex()

    companion object {
        private val states = mutableMapOf<String, PortalCsrfState>()

        @Synchronized
        fun forServer(url: String): PortalCsrfState =
            states.getOrPut(url.trimEnd('/').lowercase()) { PortalCsrfState() }
    }
}
