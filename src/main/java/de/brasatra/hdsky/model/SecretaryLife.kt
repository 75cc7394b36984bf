package de.brasatra.hdsky.model

data class SecretaryLife(
    val lifeId: String,
    val sessionId: String,
    val historyRevision: String,
    val status: String,
    val age: String,
    val stage: String,
    val attributes: Map<String, String>,
    val title: String,
    val body: String,
    val options: List<SecretaryChoice>,
    val expiresAtMs: Long,
    val myVote: String?,
    val canVote: Boolean,
    val disabledReason: String,
    val rewardRiskText: String,
    val result: String?,
    val previousSettlement: SecretaryChapter? = null
) {
    /**
     * Voting closes once now reaches expiresAtMs, and a recorded vote blocks another.
     */
    fun votable(now: Long) = canVote && status == "voting" && expiresAtMs > now && myVote == null

    // Age bracket index, shared by the portrait and the stage name.
    val portraitIndex: Int get() = when (age.toDoubleOrNull() ?: 0.0) {
        in Double.NEGATIVE_INFINITY..<12.0 -> 0
        in 12.0..<18.0 -> 1
        in 18.0..<30.0 -> 2
        in 30.0..<50.0 -> 3
        in 50.0..<65.0 -> 4
        else -> 5
    }

    /**
     * portraitIndex is always 0..5, so indexing is in bounds; an unparseable age maps to 0.
     */
    val stageName: String get() = listOf("童年", "少年", "青年", "成年", "中年", "晚年")[portraitIndex]

    /**
     * Health is checked before pressure, so low health wins. Missing or non-numeric values count
     * as health 100 and pressure 0, giving the default text.
     */
    val mood: String get() = when {
        (attributes["health"]?.toDoubleOrNull() ?: 100.0) < 45 -> "疲惫中，仍在寻找生活的平衡"
        (attributes["pressure"]?.toDoubleOrNull() ?: 0.0) > 100 -> "压力重重，仍然选择向前"
        else -> "带着过往，走向下一段人生"
    }

    /** Level within the life: one level per age stage, progress in whole years of that stage. */
    val levelManager: SecretaryLevelManager get() = SecretaryLevelManager(portraitIndex, age.toDoubleOrNull() ?: 0.0)
}

/** Stage starts at 0, 12, 18, 30, 50 and 65 years; the last stage counts up to 100. */
class SecretaryLevelManager(private val stage: Int, private val age: Double) {
    private val starts = listOf(0, 12, 18, 30, 50, 65, 100)
    val levelNumber: Int get() = stage + 1
    fun levelSpan(): Int = starts[stage + 1] - starts[stage]
    fun progressInLevel(): Int = (age.toInt() - starts[stage]).coerceIn(0, levelSpan())
}
