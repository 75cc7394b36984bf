/*
 * Holds the fixed update trust settings: the manifest URL taken from the server settings, the
 * expected package name, the manifest signing key, and the allowed download host, ports and path
 * prefix.
 */
package de.brasatra.hdsky.update

import de.brasatra.hdsky.data.ServerSettings

object UpdateTrust {
  val MANIFEST_URL: String
    get() = ServerSettings.updatesUrl.trimEnd('/') + "/releases/android/stable/latest.json"
  const val PACKAGE_NAME = "de.brasatra.hdsky"
  const val APK_CERT_SHA256 = "3054C9681654FC69E2162F857981BD99085ED6FBBB192A3D7A335D2D62AA8C87"
  const val MANIFEST_PUBLIC_KEY_BASE64 =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAExK4dbEEtesQM7edgF+8tIstIJd1edHGK5blHWTcwNBK9fcTID0Yor/1RdFPF+AdcjlUzbVlj2yT/LqxKlRy5Tw=="
  const val DOWNLOAD_HOST = "updates.example"
  const val DOWNLOAD_PATH_PREFIX = "/releases/android/stable/"
  val DOWNLOAD_PORTS: Set<Int> = setOf(443, 8443)
}
