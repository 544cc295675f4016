package ru.brivoro.app

import android.app.Notification
import android.app.Service
import androidx.core.app.ServiceCompat

/**
 * Выводит сервис на передний план с уведомлением и сразу останавливает его.
 * Сначала пробует `ServiceCompat.startForeground(..., 0)`; если вызов падает —
 * `Service.startForeground`. Ошибки обоих вызовов глушатся, [notification]
 * строится заново для каждой попытки.
 */
fun Service.startForegroundAndStop(notifId: Int, notification: () -> Notification) {
    val promoted = kotlin.runCatching {
        // Type 0 declares no foreground-service type.
        ServiceCompat.startForeground(this, notifId, notification(), 0)
    }.isSuccess
    if (!promoted) {
        kotlin.runCatching { startForeground(notifId, notification()) }
    }
    // The service is stopped even if both promotion attempts failed.
    stopSelf()
}
