package ru.brivoro.app.broadcast

// Режим трансляции: нет, камера или экран.

enum class BroadcastMode { NONE, CAMERA, SCREEN }
