/*
 * Holds one immutable snapshot of the portal screen: login-flow inputs, account and wallet data,
 * the chosen tab and game, game, chat and transfer snapshots, and busy, message and error flags.
 * The defaults describe a loading, signed-out state at the UID step. Two derived properties
 * combine these fields to decide check-in eligibility, and withProfile swaps in the profile-backed
 * fields while keeping the rest.
 */
package de.brasatra.hdsky.model

/**
 * Updates go through copy, so each change yields a new instance and every field not named keeps
 * its value.
 */
data class PortalUiState(
    val loading: Boolean = true,
    val authenticated: Boolean = false,
    val authStep: AuthStep = AuthStep.UID,
    val uidInput: String = "",
    val codeInput: String = "",
    val loginHint: String = "",
    val telegramChallenge: TelegramChallenge? = null,
    val account: Account? = null,
    val wallet: Wallet = Wallet(),
    val inventory: PortalInventory = PortalInventory(),
    val dailyCheckin: DailyCheckin = DailyCheckin(),
    val todayInfo: TodayInfo = TodayInfo(),
    val selectedTab: AppTab = AppTab.HOME,
    val selectedGame: GameKind = GameKind.ZHAJINHUA,
    val selectedRoundId: Long = 0,
    val game: GameSnapshot? = null,
    val gameAnimationToken: Long = 0,
    val gameAnimationRevision: String = "",
    val gameAnimationKind: GameKind? = null,
    val leaderboards: GameLeaderboardSnapshot = GameLeaderboardSnapshot(),
    val lucky: LuckySnapshot? = null,
    val horse: HorseSnapshot? = null,
    val chat: ChatSnapshot = ChatSnapshot(),
    val chatDraft: String = "",
    val chatReplyTarget: ChatMessage? = null,
    val chatBusy: Boolean = false,
    val transferPreview: TransferPreview? = null,
    val randomDropNotice: ChatRandomDrop? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val notificationRoute: NotificationRoute? = null,
) {
    /**
     * A null account gives false; otherwise the account needs a positive hdskyUid or a linked
     * Telegram, so uid 0 without Telegram fails.
     */
    val hasDailyCheckinIdentity: Boolean
        get() = authenticated && (account?.let { it.hdskyUid > 0L || it.telegramLinked } == true)

    /**
     * It turns false once dailyCheckin.checkedIn is set or while busy is true, even when the
     * identity check passes.
     */
    val canDailyCheckin: Boolean
        get() = hasDailyCheckinIdentity && !dailyCheckin.checkedIn && !busy
}

/** The state with a freshly loaded profile: account, wallet, inventory, check-in and today's figures. */
fun PortalUiState.withProfile(profile: PortalProfile): PortalUiState = copy(
    account = profile.account,
    wallet = profile.wallet,
    inventory = profile.inventory,
    dailyCheckin = profile.dailyCheckin,
    todayInfo = profile.todayInfo,
)
