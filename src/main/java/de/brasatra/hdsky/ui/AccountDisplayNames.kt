/*
 * Chooses the display name for an account: the site nickname when it has an HDSky uid, else a
 * Telegram name or a fallback. cachedAccountName stores the live nickname in private preferences
 * and reads it back, so a later copy lacking it still shows the confirmed name.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.model.Account

fun authoritativeSiteName(account: Account): String {
    val hdskyNickname = account.hdskyNickname.trim().ifBlank {
        if (account.displayNameSource == "hdsky") account.displayName.trim() else ""
    }
    // A nickname that is literally "null" counts as missing.
    return hdskyNickname.takeUnless { it == "null" }.orEmpty()
}

fun resolveAccountName(account: Account, confirmedSiteName: String = ""): String {
    if (account.hdskyUid > 0L) {
        val siteName = authoritativeSiteName(account).ifBlank { confirmedSiteName }
        // E.g. uid 42 with no nickname or cached name gives "HDSky 42".
        return siteName.ifBlank { "HDSky ${account.hdskyUid}" }
    }
    val telegramName = account.telegramUsername.trim()
    return telegramName.ifBlank {
        if (account.displayNameSource == "telegram" || account.telegramLinked) {
            account.displayName
        } else {
            "社区用户"
        }
    }
}

fun cachedAccountName(context: Context, account: Account): Account {
    val repository = context.getSharedPreferences("verified_site_names", Context.MODE_PRIVATE)
    // Cache key scoped to site base URL, account and HDSky uid
    val selectedKey = "https://hdsky.example:${account.accountId}:${account.hdskyUid}"
    val liveSiteName = authoritativeSiteName(account)
    // A blank nickname never overwrites a stored one.
    if (account.accountId > 0L && account.hdskyUid > 0L && liveSiteName.isNotBlank()) {
        repository.edit().putString(selectedKey, liveSiteName).apply()
    }
    val confirmedSiteName = if (account.accountId > 0L) repository.getString(selectedKey, "").orEmpty() else ""
    return account.copy(displayName = resolveAccountName(account, confirmedSiteName))
}
