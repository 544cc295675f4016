/*
 * Supplies per-theme vocabulary by asking the native core for a JSON string, parsing it into a
 * Lexicon and caching the result by theme number. parse fills every missing or blank key from
 * fallback. If the core call or JSON parsing throws, get caches the whole fallback instead, so
 * that theme is not fetched again for the life of the process.
 */
package ru.brivoro.app.ui

import org.json.JSONObject
import uniffi.gsmobile.lexiconJson

/** Лексика темы. Ядро отдаёт JSON; при любом сбое — запасной словарь. */
object LexiconCache {
    /**
     * Entries are never evicted, and the map is only touched inside the synchronized get.
     */
    private val cache = HashMap<Int, Lexicon>()

    /**
     * The lock covers the core call and parsing too, so concurrent first lookups load each theme
     * once.
     */
    @Synchronized
    fun get(theme: Int): Lexicon =
        cache.getOrPut(theme) {
            // toUByte keeps the low 8 bits, so theme 256 asks the core for 0 but is cached under
            // 256, and -1 asks for 255.
            runCatching { parse(theme, lexiconJson(theme.toUByte())) }
                .getOrElse { fallback(theme) }
        }

    private fun parse(theme: Int, json: String): Lexicon {
        val o = JSONObject(json)
        val fb = fallback(theme)
        // accent_preset becomes null when the key is absent or negative; the -1 default maps to
        // null.
        return Lexicon(
            member = o.str("member", fb.member),
            memberGen = o.str("member_gen", fb.memberGen),
            memberAcc = o.str("member_acc", fb.memberAcc),
            memberDat = o.str("member_dat", fb.memberDat),
            memberPl = o.str("member_pl", fb.memberPl),
            memberGenPl = o.str("member_gen_pl", fb.memberGenPl),
            memberDatPl = o.str("member_dat_pl", fb.memberDatPl),
            membersTitle = o.str("members_title", fb.membersTitle),
            leader = o.str("leader", fb.leader),
            leaderGen = o.str("leader_gen", fb.leaderGen),
            voteTitle = o.str("vote_title", fb.voteTitle),
            squad = o.str("squad", fb.squad),
            rolesTitle = o.str("roles_title", fb.rolesTitle),
            waves = o.str("waves", fb.waves),
            startHold = o.str("start_hold", fb.startHold),
            themeName = o.str("theme_name", fb.themeName),
            accentPreset = o.optInt("accent_preset", -1).takeIf { it >= 0 },
            themeTagline = o.str("theme_tagline", fb.themeTagline),
            themeDescription = o.str("theme_description", fb.themeDescription),
        )
    }

    /**
     * A key present but blank, such as "  ", also yields the default.
     */
    private fun JSONObject.str(key: String, default: String): String =
        optString(key, default).ifBlank { default }

    /**
     * Only themeName varies by theme; the tagline and description are empty.
     */
    private fun fallback(theme: Int) =
        Lexicon(
            member = "участник",
            memberGen = "участника",
            memberAcc = "участника",
            memberDat = "участнику",
            memberPl = "участники",
            memberGenPl = "участников",
            memberDatPl = "участникам",
            membersTitle = "Участники канала",
            leader = "Ведущий",
            leaderGen = "ведущего",
            voteTitle = "Выбор ведущего",
            squad = "Состав",
            rolesTitle = "Роли канала",
            waves = "Волны",
            startHold = "ОБЩИЙ СБОР (держать всем)",
            themeName = when (theme) {
                1 -> "Семейный"
                2 -> "Игровой"
                3 -> "Бизнес"
                4 -> "Друзья"
                5 -> "Сообщество"
                else -> "Обычный"
            },
            accentPreset = null,
            themeTagline = "",
            themeDescription = "",
        )
}
