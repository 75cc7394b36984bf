/*
 * Holds one lottery's data and derives display views from it: the join keyword, the caller's own
 * benefit entries kept apart from the other winners, whether it has ended, a status label and a
 * one-line prize list.
 */
package de.brasatra.hdsky.model

data class Lottery(
    val id: Long,
    val title: String,
    val status: String,
    val description: String,
    val creatorName: String,
    val posterUrl: String,
    val prizes: List<LotteryPrize>,
    val winners: List<LotteryWinner>,
    val keyword: String,
    val participantCount: Int,
    val minimumCount: Int,
    val targetCount: Int,
    val deadlineMs: Long,
    val publishAtMs: Long,
    val manual: Boolean,
    val shortagePolicy: String,
    val claimDays: Int,
    val activeDays: Int,
    val messages: Int,
    val memberDays: Int,
    val allowListCount: Int,
    val joined: Boolean,
    val isCreator: Boolean,
    val isWinner: Boolean,
    val creatorDone: Boolean,
    val received: Boolean,
    val visible: Boolean,
    val canJoin: Boolean,
    val canLeave: Boolean,
    val canDraw: Boolean,
    val canCancel: Boolean,
    val reason: String,
    val groups: List<LotteryGroup> = emptyList(),
    val benefit: LotteryBenefit? = null,
    val hasBenefit: Boolean = false
) {
    /**
     * A blank or whitespace-only keyword falls back to the id form, so id 42 yields 抽奖#42.
     */
    val joinKeyword: String get() = keyword.ifBlank { "抽奖#$id" }
    /**
     * With hasBenefit set, winners marked isSelf go here and are left out of officialWinners;
     * otherwise this is empty and every winner is official.
     */
    val myBenefits: List<LotteryWinner> get() = if (hasBenefit) winners.filter { it.isSelf } else emptyList()
    val officialWinners: List<LotteryWinner> get() = if (hasBenefit) winners.filterNot { it.isSelf } else winners
    /**
     * Only settled and cancelled count as ended, so closing is still open.
     */
    val ended: Boolean get() = status == "settled" || status == "cancelled"
    /**
     * Unknown status codes are shown unchanged.
     */
    val statusLabel: String get() = when (status) {
        "scheduled" -> "待发布"
        "published" -> "报名中"
        "closing" -> "开奖中"
        "settled" -> "已开奖"
        "cancelled" -> "已取消"
        else -> status
    }
    /**
     * Prizes A with count 1 and B with count 3 give "A ×1 · B ×3"; no prizes give an empty string.
     */
    val prizeSummary: String get() = prizes.joinToString(" · ") { "${it.name} ×${it.count}" }
}
