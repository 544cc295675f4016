/*
 * Maps display keys to drawable resource ids: avatar and sticker names go through fixed lists,
 * while reaction emoji, role titles and link services go through when-matching. A lookup that
 * misses falls back to null or to a default icon, depending on the function. Sticker messages make
 * a round trip through plain text: stickerBody wraps a name in the :gs: form, and stickerToken
 * unwraps it and resolves the drawable from the stickers list.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.R

/**
 * Holds no mutable state; every member is a constant, a read-only list or a lookup that depends
 * only on its argument.
 */
object Art {
    const val ANIM_FRAMES = 16
    const val ANIM_FRAME_MS = 80L

    const val GRID = 4

    /** Avatar names with their drawables. */
    val avatars: List<Pair<String, Int>> = listOf(
        "ava_helmet" to R.drawable.ava_helmet,
        "ava_gasmask" to R.drawable.ava_gasmask,
        "ava_astronaut" to R.drawable.ava_astronaut,
        "ava_cyborg" to R.drawable.ava_cyborg,
        "ava_operator" to R.drawable.ava_operator,
        "ava_fox" to R.drawable.ava_fox,
        "ava_cat" to R.drawable.ava_cat,
        "ava_wolf" to R.drawable.ava_wolf,
        "ava_samurai" to R.drawable.ava_samurai,
        "ava_kitsune" to R.drawable.ava_kitsune,
        "ava_alien" to R.drawable.ava_alien,
        "ava_knight" to R.drawable.ava_knight,
        "ava_bear" to R.drawable.ava_bear,
        "ava_owl" to R.drawable.ava_owl,
        "ava_dragon" to R.drawable.ava_dragon,
        "ava_ninja" to R.drawable.ava_ninja,
        "ava_pilot" to R.drawable.ava_pilot,
        "ava_diver" to R.drawable.ava_diver,
        "ava_panda" to R.drawable.ava_panda,
        "ava_tiger" to R.drawable.ava_tiger,
        "ava_phoenix" to R.drawable.ava_phoenix,
        "ava_mecha" to R.drawable.ava_mecha,
        "ava_skull" to R.drawable.ava_skull,
        "ava_deer" to R.drawable.ava_deer,
    )

    /** Stickers usable in chat. A sticker is sent as the text body `:gs:<name>:`. */
    val stickers: List<Pair<String, Int>> = listOf(
        "stk_thumbup" to R.drawable.stk_thumbup,
        "stk_afk" to R.drawable.stk_afk,
        "stk_skull" to R.drawable.stk_skull,
        "stk_trophy" to R.drawable.stk_trophy,
        "stk_facepalm" to R.drawable.stk_facepalm,
        "stk_popcorn" to R.drawable.stk_popcorn,
        "stk_rocket" to R.drawable.stk_rocket,
        "stk_shush" to R.drawable.stk_shush,
        "stk_alien" to R.drawable.stk_alien,
        "stk_love" to R.drawable.stk_love,
        "stk_coffee" to R.drawable.stk_coffee,
        "stk_bye" to R.drawable.stk_bye,
        "stk_thumbdown" to R.drawable.stk_thumbdown,
        "stk_clap" to R.drawable.stk_clap,
        "stk_coolfire" to R.drawable.stk_coolfire,
        "stk_lolcat" to R.drawable.stk_lolcat,
        "stk_flex" to R.drawable.stk_flex,
        "stk_question" to R.drawable.stk_question,
        "stk_alarm" to R.drawable.stk_alarm,
        "stk_pizza" to R.drawable.stk_pizza,
        "stk_gamepad" to R.drawable.stk_gamepad,
        "stk_onair" to R.drawable.stk_onair,
        "stk_sleep" to R.drawable.stk_sleep,
        "stk_party" to R.drawable.stk_party,
    )

    /** Message reactions: drawable for a reaction emoji, or null when there is none. */
    fun reaction(emoji: String): Int? = when (emoji) {
        "\u2764", "\u2764\ufe0f" -> R.drawable.react_heart
        "👍" -> R.drawable.react_like
        "🔥" -> R.drawable.react_fire
        "😂" -> R.drawable.react_lol
        "😮" -> R.drawable.react_wow
        "😢" -> R.drawable.react_sad
        "🫡" -> R.drawable.react_salute
        "💯" -> R.drawable.react_100
        else -> null
    }

    /**
     * Input is trimmed before lowercasing, so padded input such as " Медик " still matches. The
     * gunner title is accepted with ё and with е, and four titles besides командир share the
     * commander icon.
     */
    fun role(name: String): Int {
        // Role names are matched case-insensitively; unknown names get the generic icon.
        val n = name.trim().lowercase()
        return when (n) {
            "командир" -> R.drawable.role_commander
            "пулемётчик" -> R.drawable.role_gunner
            "пулеметчик" -> R.drawable.role_gunner
            "разведчик" -> R.drawable.role_scout
            "медик" -> R.drawable.role_medic
            "снайпер" -> R.drawable.role_sniper
            "водитель" -> R.drawable.role_driver
            "штурмовик" -> R.drawable.role_assault
            "старший" -> R.drawable.role_commander
            "главный" -> R.drawable.role_commander
            "руководитель" -> R.drawable.role_commander
            "председатель" -> R.drawable.role_commander
            else -> R.drawable.role_generic
        }
    }


    /** Poster for a shared-link card (by service). */
    fun linkPoster(service: String): Int {
        // Lowercased once so that matching ignores case; the branches are tested in order and the
        // first substring hit wins.
        val s = service.lowercase()
        return when {
            // The fragment "youtu" matches both "youtube" and "youtu.be".
            s.contains("youtu") -> R.drawable.poster_youtube
            s.contains("rutube") -> R.drawable.poster_rutube
            // Any service not matched above falls through to the VK poster rather than null.
            s.contains("tiktok") -> R.drawable.poster_tiktok
            else -> R.drawable.poster_vk
        }
    }

    /** Sticker body and its drawable by body (null — not our format). */
    fun stickerBody(name: String) = ":gs:$name:"
    /**
     * Example: ":gs:stk_afk:" passes the prefix, suffix and length checks, substring(4, 11) yields
     * "stk_afk", and the lookup returns R.drawable.stk_afk.
     */
    fun stickerToken(body: String): Int? {
        val t = body.trim()
        // Requiring a length of at least 6 leaves room for a name of one or more characters.
        // Without it, ":gs:" would pass both other checks and substring(4, 3) would throw.
        if (!t.startsWith(":gs:") || !t.endsWith(":") || t.length < 6) return null
        val name = t.substring(4, t.length - 1)
        // A well-formed body naming no listed sticker returns null, just like a malformed one; the
        // first pair with a matching name wins.
        return stickers.firstOrNull { it.first == name }?.second
    }

    /**
     * These return fixed ids of animated drawables, with no lookup involved.
     */
    fun logoAnim() = R.drawable.logo_anim            // animated logo
    fun reactBurst() = R.drawable.react_burst_anim
    fun commanderDrum() = R.drawable.commander_drum_anim
}
