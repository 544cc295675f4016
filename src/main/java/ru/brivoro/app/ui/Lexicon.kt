package ru.brivoro.app.ui

/**
 * Лексика темы: названия участников, ведущего, разделов канала и сама тема.
 */
data class Lexicon(
    val member: String,
    /** Родительный падеж. */
    val memberGen: String,
    /** Винительный падеж. */
    val memberAcc: String,
    /** Дательный падеж. */
    val memberDat: String,
    val memberPl: String,
    val memberGenPl: String,
    /** Дательный множественного. */
    val memberDatPl: String,
    val membersTitle: String,
    val leader: String,
    val leaderGen: String,
    val voteTitle: String,
    val squad: String,
    val rolesTitle: String,
    val waves: String,
    /** Призыв удержания. */
    val startHold: String,
    val themeName: String,
    /** Индекс акцентного пресета этой темы; null — не задан. */
    val accentPreset: Int?,
    val themeTagline: String,
    val themeDescription: String,
)
