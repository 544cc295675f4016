package ru.brivoro.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import ru.brivoro.app.R

/** Все 6 тем. */
val ALL_THEMES = listOf(0, 1, 2, 3, 4, 5)

/**
 * LocalLexicon — активная лексика для всего дерева Compose.
 * По умолчанию — тема 0 (обычная).
 */
val LocalLexicon: ProvidableCompositionLocal<Lexicon> = staticCompositionLocalOf { LexiconCache.get(0) }

/** Иконка темы. */
fun themeIconRes(theme: Int): Int? = when (theme) {
    // Themes outside 0..5 get null.
    1 -> R.drawable.theme_family
    2 -> R.drawable.theme_gaming
    3 -> R.drawable.theme_business
    4 -> R.drawable.theme_friends
    5 -> R.drawable.theme_community
    0 -> R.drawable.theme_neutral
    else -> null
}

/** Анимированный фон темы. */
fun themeAnimRes(theme: Int): Int? = when (theme) {
    0 -> R.drawable.theme_neutral_anim
    1 -> R.drawable.theme_family_anim
    2 -> R.drawable.theme_gaming_anim
    3 -> R.drawable.theme_business_anim
    4 -> R.drawable.theme_friends_anim
    5 -> R.drawable.theme_community_anim
    else -> null
}

/** Акцент темы: если подстраивание включено и у темы есть пресет — он,
 *  иначе профильный. */
fun effectiveAccentIdx(profileIdx: Int, currentTheme: Int): Int {
    // The theme's preset wins only while ThemeAccent.enabled is true. A theme whose preset is null
    // still gets the profile index. The preset is returned without a range check.
    if (ThemeAccent.enabled) {
        LexiconCache.get(currentTheme).accentPreset?.let { return it }
    }
    return profileIdx
}

/** Приватные по умолчанию темы: семейный, бизнес, друзья.
 *  Остальные — публичные. */
fun themePrivateDefault(theme: Int): Boolean = theme == 1 || theme == 3 || theme == 4
