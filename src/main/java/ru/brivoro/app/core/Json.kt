package ru.brivoro.app.core

import org.json.JSONArray
import org.json.JSONObject

/** Нулевой Long из объекта — null вместо 0, когда значения нет. */
internal fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)

/**
 * A missing key and an explicit JSON null both give null here, never an empty string.
 */
internal fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

internal fun <T> JSONArray?.map(f: (Any) -> T): List<T> {
    // A null array maps to an empty list instead of failing.
    if (this == null) return emptyList()
    return List(length()) { f(this[it]) }
}

/**
 * Мапа Long→T с безопасным разбором Long-ключа: нечисловой ключ пропускается,
 * чтобы один «битый» ключ не убил весь набор.
 */
internal fun <T> JSONObject?.mapKeysLong(f: (Any) -> T): Map<Long, T> {
    if (this == null) return emptyMap()
    val m = HashMap<Long, T>()
    val it = keys()
    while (it.hasNext()) {
        val s = it.next()
        // Keys "12" and "012" both parse to 12, so one overwrites the other.
        val k = s.toLongOrNull() ?: continue
        m[k] = f(get(s))
    }
    return m
}
