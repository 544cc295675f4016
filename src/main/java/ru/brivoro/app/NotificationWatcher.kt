/*
 * Watches a stream of core snapshots and posts notifications about new channel messages and direct
 * messages while the app is in the background. The first attach registers a process lifecycle
 * observer that tracks foreground state and tells the core whether to receive video. Each attach
 * cancels the previous collector and launches a new one on a shared background scope. Each
 * collector keeps its own baselines: the current channel, the highest timestamp already handled
 * and the last unread DM total. It reads the notification preferences again for every snapshot it
 * handles.
 */
package ru.brivoro.app

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot

/**
 * Показывает уведомления о входящих сообщениях в каналах и ЛС, когда приложение в фоне.
 *
 * Сообщения текущего канала уведомляют по росту максимального ts (одно уведомление на пачку),
 * личные сообщения — по росту суммы непрочитанных.
 */
object NotificationWatcher {
    /**
     * Non-null after the first attach, so the null check in attach registers the lifecycle
     * observer only once.
     */
    private var job: Job? = null
    /**
     * SupervisorJob keeps one failed collector from cancelling the scope, so later attach calls
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Приложение на переднем плане — уведомления не показываем. */
    @Volatile private var foreground = false

    /** Последнее состояние приёма видео, переданное ядру через SetVideoActive. */
    @Volatile private var videoActive = true

    /**
     * Because videoActive starts as true, the first onStart sends nothing and the first onStop
     * sends false; errors from the core are swallowed.
     */
    private fun setVideoActive(on: Boolean) {
        if (videoActive == on) return
        videoActive = on
        try { CoreBridge.cmdValue("SetVideoActive", on) } catch (_: Throwable) {}
    }

    fun attach(context: Context, snapshots: StateFlow<Snapshot>) {
        val app = context.applicationContext
        if (job == null) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) { foreground = true; setVideoActive(true) }
                override fun onStop(owner: LifecycleOwner) { foreground = false; setVideoActive(false) }
            })
        }
        // Only one collector runs at a time; the new one starts with fresh baselines, so the first
        // snapshot it sees never triggers a notification.
        job?.cancel()
        job = scope.launch {
            val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
            var lastChannel: Long? = null
            var lastMax = 0L
            // Minus one means no DM total has been seen yet.
            var lastDmUnread = -1
            // Пропускаем снапшоты, в которых не изменилось ничего важного для уведомлений.
            snapshots.distinctUntilChanged { a, b ->
                a.currentChannel == b.currentChannel &&
                    a.messages.size == b.messages.size &&
                    a.messages.lastOrNull()?.ts == b.messages.lastOrNull()?.ts &&
                    a.channels.size == b.channels.size &&
                    a.rooms.size == b.rooms.size &&
                    a.dmPeers.size == b.dmPeers.size &&
                    a.dmPeers.sumOf { it.unread } == b.dmPeers.sumOf { it.unread }
            }.collect { snap ->
                val ch = snap.currentChannel
                // Resetting lastMax to zero makes the first snapshot of a newly opened channel
                // only record its newest ts, instead of notifying about its history.
                if (ch != lastChannel) {
                    lastChannel = ch
                    lastMax = 0L
                }
                val room = ch?.let { id -> snap.rooms.firstOrNull { it.id == id } }
                val parent = ch?.let { snap.parentOrSelf(it) }
                val name = snap.channels.firstOrNull { parent != null && it.id == parent }?.name
                // When the current channel is a room, the title is the channel name and the room
                // name joined with "›"; otherwise it is just the name.
                val title = room?.let { "$name › ${it.name}" } ?: name
                val myUser = snap.myUser
                val nick = snap.users.firstOrNull { myUser != null && it.userId == myUser }?.nickname

                if (name != null) {
                    // Zero when the message list is empty, which keeps the baseline unset.
                    val maxTs = snap.messages.maxOfOrNull { it.ts } ?: 0L
                    if (lastMax != 0L) {
                        // Последнее чужое несистемное сообщение новее уже уведомлённого.
                        val picked = snap.messages.lastOrNull {
                            // Own messages are recognised only by nickname; if the nickname is
                            // unknown, every non-system message qualifies.
                            !it.system && it.nick != nick && it.ts > lastMax
                        }
                        if (picked != null) {
                            // For example, with mentions-only on and nick "ann", a body without
                            // "@ann" is not wanted; the in-call setting suppresses it while voice
                            // is active.
                            val wanted = prefs.getBoolean("notify_channel_messages", true) &&
                                (!prefs.getBoolean("notify_mentions_only", false) ||
                                    (nick != null && picked.body.contains("@$nick"))) &&
                                (!prefs.getBoolean("notify_dnd_in_call", false) || !snap.voiceActive)
                            if (!foreground && wanted && !Notifications.isMuted(app, name)) {
                                try {
                                    Notifications.message(app, name, picked.nick, picked.body, ch ?: 0L, title ?: name)
                                } catch (_: Throwable) {}
                            }
                            // The baseline advances even when the notification was suppressed, so
                            // those messages are never announced later.
                            lastMax = maxTs
                        }
                    } else {
                        lastMax = maxTs
                    }
                }

                // ЛС: при росте суммы непрочитанных уведомляем о самом свежем диалоге.
                val dmTotal = snap.dmPeers.sumOf { it.unread }
                if (lastDmUnread < 0) {
                    lastDmUnread = dmTotal
                } else {
                    // Only growth triggers: going from 2 to 3 unread notifies, while going from 3
                    // to 1 just lowers the baseline.
                    if (dmTotal > lastDmUnread && !foreground && prefs.getBoolean("notify_dm", true) &&
                        (!prefs.getBoolean("notify_dnd_in_call", false) || !snap.voiceActive)) {
                        // Picks the unread dialogue with the latest lastTs.
                        val from = snap.dmPeers.filter { it.unread > 0 }.maxByOrNull { it.lastTs }
                        if (from != null) {
                            try { Notifications.dm(app, from.nick, from.lastBody, from.acc) } catch (_: Throwable) {}
                        }
                    }
                    lastDmUnread = dmTotal
                }
            }
        }
    }
}
