/*
 * Defines the settings sections as an enum, each pairing a Russian display title with a Material
 * outlined icon.
 */
package ru.brivoro.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The nine entries keep their declaration order, so values() and ordinal follow that order. Sound
 * uses the auto-mirrored volume icon, which flips in right-to-left layouts, while every other
 * entry uses a plain outlined icon.
 */
internal enum class SettingsSection(val title: String, val icon: ImageVector) {
    Sound("Звук и связь", Icons.AutoMirrored.Outlined.VolumeUp),
    Mic("Микрофон и передача", Icons.Outlined.Mic),
    Stream("Трансляция", Icons.Outlined.Videocam),
    Chat("Чат", Icons.Outlined.ChatBubble),
    Notif("Уведомления", Icons.Outlined.Notifications),
    Profile("Профиль и цвет", Icons.Outlined.Person),
    Account("Аккаунт", Icons.Outlined.AccountCircle),
    Feedback("Обратная связь", Icons.Outlined.Feedback),
    About("О программе", Icons.Outlined.Info),
}
