package de.brasatra.hdsky.data

/**
 * Base URLs of the servers the app calls. Each is a JVM system property whose default is the address the
 * app ships with; the start command and the tests point them at local stand-ins.
 */
object ServerSettings {
    val portalUrl: String get() = System.getProperty("hdsky.portal.url") ?: "https://portal.example"
    val updatesUrl: String get() = System.getProperty("hdsky.updates.url") ?: "https://updates.example"
    val vaultPortalUrl: String get() = System.getProperty("hdsky.vault.url") ?: "https://vault-portal.example"
    val discIndexUrl: String get() = System.getProperty("hdsky.discindex.url") ?: "http://203.0.113.10:9876"
    /** The HDSky site itself (.torrent downloads with the site cookie, poster referer). */
    val siteUrl: String get() = System.getProperty("hdsky.site.url") ?: "https://hdsky.me"
    /** Where DLNA renderer discovery sends its SSDP search (host:port). */
    val ssdpAddress: String get() = System.getProperty("hdsky.ssdp.address") ?: "239.255.255.250:1900"
}
