package de.brasatra.hdsky.model

/** 抽奖结果 */
data class LuckySpinResult(
    val requestKey: String = "",
    val spinCount: Int = 0,
    val freeSpinCount: Int = 0,
    val costAmount: Long = 0,
    val silverGain: Long = 0,
    val animationMode: String = "none",
    val stops: List<LuckyStop> = emptyList(),
    val featured: LuckyStop? = null,
)
