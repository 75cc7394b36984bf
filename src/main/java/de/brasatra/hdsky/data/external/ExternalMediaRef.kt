/*
 * Pairs an external title with the external Emby account it belongs to.
 */
package de.brasatra.hdsky.data.external

data class ExternalMediaRef(val server: ExternalEmbyAccount, val title: ExternalTitle)
