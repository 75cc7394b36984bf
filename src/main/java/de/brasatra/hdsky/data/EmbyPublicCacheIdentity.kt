/*
 * Builds cache keys from a server key and its sorted roots, so root order does not change the key;
 * the identity variant also adds the user id and passes the result through heroHash.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray

internal fun publicCacheIdentity(scope: HybridScope, session: EmbySession): String =
  heroHash(scope.serverKey + "|" + session.userId + "|" + JSONArray(scope.roots.sorted()))

internal fun publicScopeKey(scope: HybridScope): String = scope.serverKey + "|" + JSONArray(scope.roots.sorted())
