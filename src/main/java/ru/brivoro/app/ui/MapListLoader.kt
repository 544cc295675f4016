package ru.brivoro.app.ui

import org.json.JSONArray
import ru.brivoro.app.core.CoreBridge

/** Загружает список карт канала из ядра, безопасно разбирает JSON. */
internal class MapListLoader(private val channelId: Long?) {
    /** Список карт канала или пустой при ошибке/отсутствии. */
    suspend fun load(): List<MapItem> = try {
        // A null channelId throws here and, like any JSON error, is caught below, so the result is
        // an empty list.
        val arr = JSONArray(CoreBridge.get().warehouseMapsJson(channelId!!.toInt().toUInt()))
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing fields become 0 or an empty name rather than failing.
                add(MapItem(o.optLong("file_id"), o.optString("name"), o.optLong("size")))
            }
        }
    } catch (e: Throwable) {
        emptyList()
    }
}
