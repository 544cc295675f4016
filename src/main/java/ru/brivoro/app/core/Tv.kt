package ru.brivoro.app.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Определяет, что приложение запущено на Android TV/Google TV (LEANBACK).
 */
object Tv {
    @Volatile private var cached: Boolean? = null

    fun isTv(ctx: Context): Boolean {
        // The result is computed once and ctx is ignored afterwards; concurrent first calls may
        // each query PackageManager.
        return cached ?: ctx.packageManager
            .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            .also { cached = it }
    }
}
