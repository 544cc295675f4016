package ru.brivoro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import ru.brivoro.app.broadcast.DmReplyReceiver

/**
 * Обычные уведомления приложения: сообщения каналов, личные сообщения и системные
 * события. Сообщения каналов и личные собираются в свои группы с summary-нотифом.
 * Каналов уведомлений три (звук + вибро / без вибрации / тихо), выбор — по
 * настройке в [pickChannel]. На экране блокировки видна только публичная версия
 * с нейтральным заголовком.
 */
object Notifications {

    private const val CHAT_SUMMARY_ID = 44
    private const val BODY_MAX = 300 // длина тела для обычного уведомления (BigText)

    private const val ALERT_NOTIF_ID = 46 // события

    private const val DM_SUMMARY_ID = 45
    private const val CHANNEL_SILENT = "brivoro_messages_silent" // тихий: без звука и вибрации
    private const val CHANNEL_NOVIBE = "brivoro_messages_novibe" // без вибрации, со звуком

    /** Ключ RemoteInput для текста ответа из шторки. */
    public const val KEY_REPLY = "key_reply_text"

    private const val CHANNEL_ID = "brivoro_messages" // звук + вибро

    // id личного уведомления, если аккаунт собеседника неизвестен (acc == 0).
    private const val DM_NOTIF_ID = 43
    private const val GROUP_CHAT = "chat"

    // Ключи групп уведомлений.
    private const val GROUP_DM = "dm"

    /** Заглушён ли канал: набор заглушённых каналов хранится в настройках `gs`
     *  под ключом `notif_muted`. */
    fun isMuted(context: Context, channel: String): Boolean =
        context.getSharedPreferences("gs", Context.MODE_PRIVATE)
            .getStringSet("notif_muted", emptySet())!!.contains(channel)

    /** Переключает заглушение канала; возвращает true, если канал теперь заглушён. */
    fun toggleMuted(context: Context, channel: String): Boolean {
        val p = context.getSharedPreferences("gs", Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val s = p.getStringSet("notif_muted", emptySet())!!.toMutableSet()
        val nowMuted = if (s.contains(channel)) {
            s.remove(channel)
            false
        } else {
            s.add(channel)
            true
        }
        p.edit().putStringSet("notif_muted", s).apply()
        return nowMuted
    }

    /** Сообщение в канале: заголовок «канал · отправитель», тело — обрезанный текст. */
    fun message(context: Context, channel: String, sender: String, body: String, channelId: Long = 0L, title: String = channel) {
        ensureChannel(context)
        // id уведомления: из id канала, если он известен, иначе из имени канала.
        val id = if (channelId != 0L) notifId(channelId, forChannel = true) else channel.hashCode()
        val preview = clip(body)
        // The request code is per channel, so FLAG_UPDATE_CURRENT does not overwrite another
        // channel's "open_channel_name" extra.
        val open = PendingIntent.getActivity(
            context, id, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_channel_name", channel),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = base(context, "Новое сообщение")
            .setContentTitle("$title · $sender")
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(open)
            .setGroup(GROUP_CHAT)
            .build()
        notify(context, id, n)
        // The summary is reposted after every child under a fixed id, so it replaces itself rather
        // than stacking.
        summary(context, GROUP_CHAT, CHAT_SUMMARY_ID, "Сообщения каналов")
    }

    /** Личное сообщение: добавляется в переписку (MessagingStyle) собеседника. */
    fun dm(context: Context, sender: String, body: String, acc: Long = 0L) {
        ensureChannel(context)
        // Every DM with acc 0 shares id 43, so unknown senders end up in one conversation.
        val id = if (acc != 0L) notifId(acc) else DM_NOTIF_ID

        val senderPerson = Person.Builder().setName(sender)
            .setKey(acc.toString()).build()

        // Дописываем в уже показанную переписку, если она ещё в шторке.
        val style = activeStyle(context, id) ?: NotificationCompat.MessagingStyle(ME)
        style.addMessage(clip(body), System.currentTimeMillis(), senderPerson)
        notify(context, id, dmNotif(context, acc, id, style))
        summary(context, GROUP_DM, DM_SUMMARY_ID, "Личные сообщения")
    }

    /** Своя реплика из шторки: добавляется в переписку; при ошибке помечается
     *  «Не отправлено», а [error] показывается подзаголовком. */
    fun dmReplied(context: Context, acc: Long, text: String, error: String?) {
        ensureChannel(context)
        val id = notifId(acc)
        // Reply from the "live" shade: our bubble is added to yourself.
        val style = activeStyle(context, id) ?: NotificationCompat.MessagingStyle(ME)
        val body = clip(text)
        // A failed reply stays in the history with a "not sent" prefix, and the error is shown as
        // the subtext.
        style.addMessage(if (error != null) "Не отправлено: $body" else body,
            System.currentTimeMillis(), ME)
        notify(context, id, dmNotif(context, acc, id, style, error))
    }

    /** Общий DM-уведомление пересборкой: style + открытие по [acc] (0 = без выбора
     *  диалога) + текстовая reply-кнопка (только при известном acc).
     *  sub — опциональный подзаголовок. */
    private fun dmNotif(c: Context, acc: Long, id: Int, style: NotificationCompat.MessagingStyle,
        sub: String? = null): Notification {
        val open = PendingIntent.getActivity(
            c, id, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .also { if (acc != 0L) it.putExtra("open_dm", acc) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val b = base(c, "Личное сообщение").setStyle(style).setContentIntent(open).setGroup(GROUP_DM)
        if (sub != null) b.setSubText(sub)
        // Without a known acc there is no peer to reply to, so no reply action is added.
        if (acc != 0L) {
            // Кнопка «Ответить» с полем ввода; получателю передаём acc собеседника.
            val remoteInput = RemoteInput.Builder(KEY_REPLY).setLabel("Ответить").build()
            // FLAG_MUTABLE is required because the system writes the RemoteInput text into this
            // intent. The per-peer request code keeps each peer's "peer_acc" from being
            // overwritten.
            val replyPi = PendingIntent.getBroadcast(
                c, notifId(acc), Intent(c, DmReplyReceiver::class.java)
                    .putExtra("peer_acc", acc),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            b.addAction(
                NotificationCompat.Action.Builder(R.drawable.ic_notification, "Ответить", replyPi)
                    .addRemoteInput(remoteInput).build()
            )
        }
        return b.build()
    }

    /** Системное событие: заголовок и текст. */
    fun alert(context: Context, title: String, text: String) {
        ensureChannel(context)
        val open = PendingIntent.getActivity(
            context, ALERT_NOTIF_ID, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = base(context, title)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open).build()
        notify(context, ALERT_NOTIF_ID, n)
    }

    /** Выбор канала по настройке: без звука — тихий канал; со звуком, но без
     *  вибрации — канал без вибрации; иначе основной (звук + вибро). */
    private fun pickChannel(c: Context): String {
        val p = c.getSharedPreferences("gs", Context.MODE_PRIVATE)
        return when {
            // Sound is checked first: with sound off the silent channel is used whatever the
            // vibrate setting is.
            !p.getBoolean("notify_sound", true) -> CHANNEL_SILENT
            !p.getBoolean("notify_vibrate", true) -> CHANNEL_NOVIBE
            else -> CHANNEL_ID
        }
    }

    /** Общая база обычного уведомления: приватная видимость, на экране блокировки —
     *  только [publicTitle]. Звук и вибрацию задаёт выбранный канал. */
    private fun base(c: Context, publicTitle: String): NotificationCompat.Builder {
        val channel = pickChannel(c)
        // The public version is a separate, minimal notification, so the lock screen never shows
        // the sender or the text.
        return NotificationCompat.Builder(c, channel).setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true) // тап открывает приложение и удаляет нотиф
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(c, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(publicTitle)
                    .build()
            )
    }

    /** Summary-нотиф группы: свёрнутый заголовок для уведомлений группы; тап
     *  открывает приложение. */
    private fun summary(c: Context, group: String, id: Int, title: String) {
        val open = PendingIntent.getActivity(
            c, id, Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        notify(
            c, id, base(c, title).setContentTitle(title)
                .setContentIntent(open).setGroup(group).setGroupSummary(true).build()
        )
    }

    /** Активный MessagingStyle нотификации [id] — строим инбокс, не перезатирая историю
     *  (пока не смахнули). null, если такого нет/не messaging-стиль. */
    private fun activeStyle(c: Context, id: Int): NotificationCompat.MessagingStyle? = runCatching {
        // Any failure reading active notifications yields null, so the caller starts a new
        // conversation instead of crashing.
        val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.activeNotifications.firstOrNull { it.id == id }?.notification
            ?.let { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
    }.getOrNull()

    /** Превью для нотифа (body): обрезка длинных сообщений, а пустое тело
     *  показывается как «вложение». */
    private fun clip(body: String): String {
        val s = body.ifBlank { "вложение" }
        // For example, a 301-character body becomes 300 characters plus "…". A blank body such as
        // "  " becomes "вложение".
        return if (s.length > BODY_MAX) s.take(BODY_MAX) + "…" else s
    }

    /**
     * This runs on every post. Recreating an existing channel id changes only its name and
     * description, not its sound or vibration. That is why each sound/vibration mode has its own
     * channel id.
     */
    private fun ensureChannel(c: Context) {
        val mgr = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Основной канал: звук + вибро.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Сообщения и ЛС", NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Новые сообщения в каналах и личные" }
        )
        // Вариант без вибрации: явный нулевой паттерн + звук по умолчанию.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_NOVIBE, "Сообщения и ЛС (без вибрации)", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Как основной, но без вибрации"
                // A single zero entry gives a zero-length vibration, so the pattern is explicitly
                // empty and not left to the system default.
                vibrationPattern = longArrayOf(0)
                setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT
                )
            }
        )
        // Тихий канал: низкая важность, без звука и без вибро.
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SILENT, "Сообщения и ЛС (тихо)", NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Без звука и вибрации"
                setSound(null, null)
                enableVibration(false)
                setShowBadge(true)
            }
        )
    }

    /** Единая точка отправки нотифа: без разрешения POST_NOTIFICATIONS (Android 13+)
     *  ничего не показываем. Ошибки показа глушатся и не роняют вызывающего. */
    private fun notify(c: Context, id: Int, n: Notification) {
        // From Android 13 on, posting without the permission is dropped, so the notification is
        // skipped early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                c, android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Failures such as a revoked permission are swallowed, so callers never have to handle
        // notification errors.
        runCatching { NotificationManagerCompat.from(c).notify(id, n) }
    }

    /** Id уведомления из accId (или id канала при [forChannel]): XOR старшей и младшей половин long,
     *  приведённый к int, в своём диапазоне для личных и для каналов — выше постоянных id
     *  (1, 3, 43–46), чтобы личное от аккаунта 1 не заменяло уведомление голоса. */
    public fun notifId(id: Long, forChannel: Boolean = false): Int =
        (id xor (id ushr 32)).toInt() and 0x1FFFFFFF or (if (forChannel) 0x20000000 else 0x40000000)

    /** Собственная личность для MessagingStyle (свои реплики). */
    private val ME: Person = Person.Builder()
        .setName("Ты").build()
}
