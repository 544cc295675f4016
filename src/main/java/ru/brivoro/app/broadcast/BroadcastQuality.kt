package ru.brivoro.app.broadcast

import android.content.Context

// Уровень качества трансляции, хранится в настройках "gs" под ключом "vq".
object BroadcastQuality {
    @Volatile var level = 1

    fun load(context: Context) {
        // The stored value is not range-checked. A missing key gives level 1.
        level = context.getSharedPreferences("gs", Context.MODE_PRIVATE).getInt("vq", 1)
    }

    // Ширина кадра и fps демонстрации экрана для текущего уровня.
    fun screen(): Pair<Int, Int> = when (level) {
        // Level 1 and any level outside 0..5 fall to else: 1280 wide at 15 fps.
        0 -> 960 to 10
        2 -> 1600 to 24
        3 -> 1920 to 30
        4 -> 2560 to 30
        5 -> 3840 to 30
        else -> 1280 to 15
    }

    // fps камеры для текущего уровня.
    fun cameraFps(): Int = when (level) {
        // Levels 4 and 5 share 30 fps. Unknown levels get 15.
        0 -> 10; 2 -> 20; 3 -> 24; 4, 5 -> 30
        else -> 15
    }
}

// Следующая ступень ширины ниже текущей; если ниже нет — текущая.
fun overflowStepDown(cur: Int): Int =
    intArrayOf(2560, 1920, 1280, 960, 640).firstOrNull { it < cur } ?: cur
