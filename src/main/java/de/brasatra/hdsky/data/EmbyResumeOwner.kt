/*
 * Pairs a uid with a scope; the secondary constructor hashes the session's server URL, with
 * slashes trimmed from both ends, joined to its user id.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

data class EmbyResumeOwner(val uid: Long, val scope: String) {
  constructor(uid: Long, primary: EmbySession) : this(uid, heroHash("${primary.serverUrl.trim('/')}|${primary.userId}"))
}
