package ru.brivoro.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

private const val PREFS = "gs"
private const val KEY_APPS = "proxy_apps"

/** Множество пакетов, которые маршрутизируются через прокси. */
fun proxyApps(context: Context): Set<String> =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_APPS, emptySet()) ?: emptySet()

private fun saveProxyApps(context: Context, set: Set<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY_APPS, set).apply()
}

/** Установленные приложения с доступом в интернет. Отдельно добавляем сервисы Google Play
 *  (com.google.android.gms / .gsf), у которых нет лаунчера. Плюс все уже выбранные пакеты. */
internal fun installedApps(context: Context, recommended: List<String>): List<AppRow> {
    val pm = context.packageManager
    val self = context.packageName
    val rec = recommended.toSet()
    val rows = LinkedHashMap<String, AppRow>()

    for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
        val q = Intent(Intent.ACTION_MAIN).addCategory(category)
        // A failed query counts as no launcher apps for this category.
        val list = runCatching { pm.queryIntentActivities(q, 0) }.getOrDefault(emptyList())
        for (ri in list) {
            val ai = ri.activityInfo?.applicationInfo ?: continue
            val pkg = ai.packageName
            // An app can show up under both launcher categories; the first label found is kept.
            if (pkg == self || rows.containsKey(pkg)) continue
            if (pm.checkPermission(Manifest.permission.INTERNET, pkg) != PackageManager.PERMISSION_GRANTED) continue
            rows[pkg] = AppRow(pkg, runCatching { pm.getApplicationLabel(ai).toString() }.getOrDefault(pkg), rec.contains(pkg))
        }
    }
    // Системные сервисы Google Play — без лаунчера, но нужны магазину и аккаунту.
    val servicePackages = listOf(
        "com.google.android.gms" to "Сервисы Google Play (нужны магазину и входу)",
        "com.google.android.gsf" to "Служба Google (аккаунты)",
    )
    for ((pkg, label) in servicePackages) {
        if (rows.containsKey(pkg)) continue
        // getApplicationInfo throws if the package is absent, so missing services are skipped.
        runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
        rows[pkg] = AppRow(pkg, label, rec.contains(pkg))
    }
    // Гарантируем, что уже выбранные пакеты есть в списке.
    for (pkg in rec) if (!rows.containsKey(pkg) && pkg != self) {
        // A recommended package that is no longer installed gets no row, since a failed lookup
        // hits continue.
        rows[pkg] = AppRow(pkg, runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull() ?: continue, true)
    }
    // Recommended rows come first, because false sorts before true. Each group is then ordered by
    // lowercased label.
    return rows.values.sortedWith(compareBy({ !it.recommended }, { it.label.lowercase() }))
}
