/*
 * Defines the floating icon styles, each with an id, a label and a base color, and builds a
 * resource name from two drop counts.
 */
package de.brasatra.hdsky.ui

enum class FloatingIconStyle(val id: String, val label: String, val baseColor: Long) {
    ANIME("anime", "二次元", 0xFF8862C6),
    CAT("cat", "猫咪", 0xFFC58842),
    MILITARY("military", "军事", 0xFF777346),
    MAN("man", "帅哥", 0xFF466B9D),
    WOMAN("woman", "美女", 0xFFB55B7B);

    /**
     * For example, CAT with counts 5 and null gives floating_cat_l3_r0, because each count is
     * clamped to 0..3.
     */
    fun resourceName(chatDropCount: Int?, gameDropCount: Int?): String =
        "floating_${id}_l${chatDropCount.iconDropCount()}_r${gameDropCount.iconDropCount()}"

    companion object {
        /**
         * A null or unknown id falls back to CAT.
         */
        fun fromId(value: String?): FloatingIconStyle = values().firstOrNull { it.id == value } ?: CAT
    }
}

fun Int?.iconDropCount(): Int = (this ?: 0).coerceIn(0, 3)
