/*
 * Groups the account, wallet, inventory, daily check-in and today data, and every part defaults to
 * an empty value.
 */
package de.brasatra.hdsky.model

data class PortalProfile(
    val account: Account = Account(),
    val wallet: Wallet = Wallet(),
    val inventory: PortalInventory = PortalInventory(),
    val dailyCheckin: DailyCheckin = DailyCheckin(),
    val todayInfo: TodayInfo = TodayInfo(),
)
