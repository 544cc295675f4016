/*
 * Tracks the chat session and keeps side effects in step with it: channel rejoin after reconnects,
 * a cold join into the last channel, going offline in the background, wake and latency flags, and
 * the channel proxy tunnel. attach installs one network callback and one lifecycle observer per
 * process, then starts two coroutines. loop reads every Snapshot and drives rejoin, joins, status
 * text and proxy following. watchBridge follows ProxyBridge.state and polls a running tunnel. The
 * background path runs onBackground, then holdForMessages, then goOffline, and onForeground
 * reconnects only if goOffline set autoOffline. All of these share the volatile fields below,
 * written from coroutines and system callbacks.
 */
package ru.brivoro.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

import org.json.JSONObject

import ru.brivoro.app.broadcast.Broadcast
import ru.brivoro.app.broadcast.BroadcastMode
import ru.brivoro.app.broadcast.BroadcastOverlay
import ru.brivoro.app.broadcast.CameraService
import ru.brivoro.app.broadcast.ScreenCaptureService
import ru.brivoro.app.core.ChannelPrefs
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Images
import ru.brivoro.app.core.PendingJoin
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.ui.GsToast
import ru.brivoro.app.voice.VoiceService
import ru.brivoro.app.vpn.ProxyBridge
import ru.brivoro.app.vpn.ProxyBridgeService
import ru.brivoro.app.vpn.ProxyConsent

/**
 * Следит за сессией: возвращает в канал после переподключения, уходит в оффлайн
 * в фоне без эфира и держит туннель прокси канала в согласии с текущим каналом.
 */
object SessionWatcher {

    // Сколько ждём после подключения, прежде чем сами перезаходить в канал.
    private const val GRACE_MS = 2500L
    /**
     * Minimum gap between two legacy rejoin attempts; attempts are made only when a snapshot
     * arrives.
     */
    private const val RETRY_MS = 5000L
    /**
     * Time after connecting past which legacyRejoin stops trying and calls giveUp.
     */
    private const val GIVE_UP_MS = 20_000L
    // Вход, сделанный нами только что, не считается потерей канала.
    private const val USER_JOIN_FRESH_MS = 5_000L

    /**
     * Channel or room id the legacy path tries to return to; recordTarget sets it, and forget
     * clears it.
     */
    @Volatile private var targetId: Long? = null
    /**
     * Parent of the target room, or null when the target is a top-level channel; rejoin falls back
     * to it.
     */
    @Volatile private var parentId: Long? = null
    /**
     * Name of the top-level channel that holds the target; also the key for its saved password and
     * the last-resort join by name.
     */
    @Volatile private var parentName: String? = null
    /**
     * Text shown while restoring, e.g. "Home › Music".
     */
    @Volatile private var label: String? = null
    /**
     * Set when the connection drops while a target is known; cleared once we are back in a channel
     * or give up.
     */
    @Volatile private var restorePending = false
    /**
     * Time the current Connected phase began; 0 while not connected. A 0 here also triggers
     * onSessionUp once per connection.
     */
    @Volatile private var connectedSince = 0L
    /**
     * Time of the last legacy rejoin attempt, reset to 0 on each new connection so the first
     * attempt is not delayed.
     */
    @Volatile private var lastTryMs = 0L
    // Время нашей последней попытки входа в канал.
    @Volatile private var userJoinAtMs = 0L
    // Холодный вход в последний канал делаем один раз за подключение.
    @Volatile private var coldJoinDone = false
    /**
     * Time of the last stopCapture; cold join is suppressed for 60 s after it.
     */
    @Volatile private var giveUpAtMs = 0L
    /**
     * Name of the current room as of the last snapshot, saved by goOffline as the room to return
     * to.
     */
    @Volatile private var lastRoomName: String? = null
    /**
     * True only after goOffline disconnected on its own; onForeground reconnects only in that
     * case.
     */
    @Volatile private var autoOffline = false
    /**
     * Latest connection state, for code that runs outside the snapshot loop.
     */
    @Volatile private var lastConn: ConnState = ConnState.Disconnected
    /**
     * Latest voice flag from the snapshot, read by mediaLive.
     */
    @Volatile private var lastVoiceActive = false
    /**
     * Last value passed to setLowLatency, so the call is made only on change.
     */
    @Volatile private var lastHot = false
    /**
     * Last value passed to setKeepAwake; written by both loop and watchBridge.
     */
    @Volatile private var lastAwake = false
    /**
     * Last seen non-null user id; a change clears the image session caches.
     */
    @Volatile private var lastMyUser: Long? = null
    /**
     * Last broadcastStopped text handled, so the same text does not stop capture twice.
     */
    @Volatile private var lastStopped: String? = null
    /**
     * Process foreground flag from the lifecycle observer; starts true.
     */
    @Volatile private var foreground = true
    /**
     * Last non-blank server from a snapshot, preferred over the saved "addr" pref when
     * reconnecting.
     */
    @Volatile private var lastServer = ""
    /**
     * Time the system picker was last opened; onBackground waits out PICKER_GRACE_MS from it.
     */
    @Volatile private var systemPickerAtMs = 0L
    /**
     * Room name to enter once the cold-joined channel is current; null when nothing is pending.
     */
    @Volatile private var pendingRoomName: String? = null
    /**
     * Channel the pending room belongs to; if the user ends up elsewhere, the pending room is
     * dropped.
     */
    @Volatile private var pendingRoomHome: String? = null
    /**
     * Time the channel proxy first went missing while the tunnel was live; 0 when not counting.
     */
    @Volatile private var proxyGoneSince = 0L

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Default runs all loops
     * off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Snapshot loop; replaced on every attach.
     */
    private var job: Job? = null
    /**
     * Pending background countdown; cancelled on each start and stop transition.
     */
    private var bgJob: Job? = null
    /**
     * Tunnel watcher; replaced on every attach.
     */
    private var bridgeJob: Job? = null

    /**
     * Guards against registering a second network callback.
     */
    @Volatile private var netWatched = false
    /**
     * Guards against adding a second lifecycle observer.
     */
    @Volatile private var lifeWatched = false

    /** Кого сейчас восстанавливаем — для плашки главного экрана. null — всё в порядке. */
    private val _restoring = MutableStateFlow<String?>(null)
    /**
     * Read-only view of _restoring for the UI.
     */
    val restoring: StateFlow<String?> = _restoring

    /**
     * Application context kept from attach; null before it.
     */
    @Volatile private var appCtx: Context? = null

    /** Сервер, куда подключаемся сейчас — чтобы смену сервера отличать от переподключения на нём же. */
    @Volatile private var currentAddr: String? = null

    // Сколько после открытия системного пикера не уходим в оффлайн.
    private const val PICKER_GRACE_MS = 180_000L

    // Как часто проверяем живой туннель.
    private const val BRIDGE_CHECK_MS = 15_000L

    // Фаза STARTING дольше этого считается зависшей.
    private const val BRIDGE_START_LIMIT_MS = 90_000L

    // Сколько ждём возвращения прокси канала, прежде чем гасить туннель.
    private const val PROXY_GONE_MS = 45_000L

    // Сколько ждём в фоне, прежде чем решать, уходить ли в оффлайн.
    private const val BG_DISCONNECT_MS = 30_000L

    // Шаг ожидания уведомлений в фоне и допустимое опоздание шага: если шаг
    // растянулся сильнее, процесс усыпили, и связь держать незачем.
    private const val NOTIF_LAG_MS = 20_000L
    /**
     * Wake-up period while holding the connection for notifications in the background.
     */
    private const val NOTIF_STEP_MS = 60_000L

    /**
     * Can be called again: the watchers register once, and both coroutines are cancelled and
     * relaunched on the new snapshot flow.
     */
    fun attach(context: Context, snapshots: StateFlow<Snapshot>) {
        // The application context is stored so no Activity is held by this singleton.
        val app = context.applicationContext
        appCtx = app
        watchNetwork(app)
        watchLifecycle(app)
        job?.cancel()
        job = scope.launch { loop(app, snapshots) }
        bridgeJob?.cancel()
        bridgeJob = scope.launch { watchBridge(app) }
    }

    /** Открыт системный пикер — уход в фон из-за него не повод сразу отключаться. */
    fun onSystemPicker() {
        // Starts the PICKER_GRACE_MS window that onBackground checks.
        systemPickerAtMs = System.currentTimeMillis()
    }

    /** Пользователь сам входит в канал. */
    fun onUserJoin() {
        // A lobby fall within USER_JOIN_FRESH_MS of this time is not treated as a lost channel.
        userJoinAtMs = System.currentTimeMillis()
    }

    /**
     * Records the chosen server and, if a tunnel is live, turns it off when the server really
     * changes.
     */
    fun onServerPicked(addr: String) {
        val prev = currentAddr
        currentAddr = addr
        // With no live tunnel only the address is recorded; the first pick (prev null) never stops
        // the tunnel.
        if (!ProxyBridge.live) return
        if (prev != null && prev != addr) {
            val app = appCtx ?: return
            stopBridge(app, "Сменился сервер — прокси канала выключен")
        }
    }

    /**
     * Drops the legacy rejoin target, clears the restoring banner and unpauses the broadcast.
     */
    fun forget() {
        targetId = null; parentId = null; parentName = null
        label = null; restorePending = false
        _restoring.value = null
        Broadcast.paused.value = false
    }

    @Synchronized
    private fun watchLifecycle(app: Context) {
        if (lifeWatched) return
        // The flag is set before the add attempt, so a failed add is not retried by a later
        // attach.
        lifeWatched = true
        runCatching {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                // Foreground: cancel any background countdown and reconnect if we had gone
                // offline.
                override fun onStart(owner: LifecycleOwner) {
                    foreground = true
                    onForeground(app)
                }

                // Background: start the countdown that may end in goOffline.
                override fun onStop(owner: LifecycleOwner) {
                    foreground = false
                    onBackground(app)
                }
            })
        }
    }

    /**
     * Restarts the countdown: wait BG_DISCONNECT_MS, then keep waiting while inside the picker
     * window, and finally hold for notifications or go offline. Example: picker opened 60 s before
     * leaving; after 30 s, remaining = 180000 − 90000 = 90000 ms, so it waits 90 s and then 30 s
     * more, sees a negative remaining, and calls holdForMessages.
     */
    private fun onBackground(app: Context) {
        bgJob?.cancel()
        bgJob = scope.launch {
            delay(BG_DISCONNECT_MS)
            while (true) {
                // Returning to the foreground or any live voice, broadcast or tunnel ends the
                // countdown; loop and watchBridge restart it when that activity stops.
                if (foreground || mediaLive()) return@launch
                // Пока не истекло окно системного пикера, только ждём.
                val remaining = PICKER_GRACE_MS - (System.currentTimeMillis() - systemPickerAtMs)
                if (remaining <= 0) {
                    // goOffline runs only when holdForMessages says the connection is not worth
                    // keeping.
                    if (holdForMessages(app)) goOffline(app)
                    return@launch
                }
                delay(remaining)
                if (foreground || mediaLive()) return@launch
                delay(BG_DISCONNECT_MS)
            }
        }
    }

    /**
     * Runs once per connection, on the first Connected snapshot.
     */
    private fun onSessionUp(app: Context, snap: Snapshot) {
        // Без аккаунта передаём ядру сохранённый токен.
        if (snap.accountEmail == null) runCatching {
            // JSONObject.isNull is true for both a missing key and JSON null, so either case gives
            // a null token and nothing is sent.
            val auth = JSONObject(CoreBridge.get().settingsJson())
                .let { if (it.isNull("auth_token")) null else it.optString("auth_token") }
            // A blank token is not sent either.
            if (!auth.isNullOrBlank()) CoreBridge.cmdValue("AuthToken", auth)
        }
        runCatching {
            val file = File(app.filesDir, "avatar.jpg")
            // A saved local avatar is pushed again on every new connection.
            if (file.exists()) CoreBridge.get().setAvatar(file.readBytes())
        }
    }

    /**
     * Does nothing unless goOffline set autoOffline, so a normal return from the background does
     * not reconnect.
     */
    private fun onForeground(app: Context) {
        bgJob?.cancel(); bgJob = null
        if (!autoOffline) return
        // Cleared before connecting, so a second foreground event does not connect twice.
        autoOffline = false

        val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
        // Uses the last server seen in a snapshot, then the saved "addr"; with neither there is
        // nothing to reconnect to.
        val server = lastServer.ifBlank { null }
            ?: prefs.getString("addr", null) ?: return
        val nick = prefs.getString("nick", MainActivity.DEFAULT_NICK) ?: MainActivity.DEFAULT_NICK
        Log.i("gs-doze", "вернулись на экран — подключаемся заново")
        runCatching {
            CoreBridge.cmd("Connect") {
                put("addr", server); put("nickname", nick)
                // No admin password is sent on this automatic reconnect.
                put("admin_pass", JSONObject.NULL)
            }
        }
    }

    /**
     * True when voice is on, a broadcast mode is set, or the proxy tunnel is live; any of these
     * keeps the connection up in the background.
     */
    private fun mediaLive() = lastVoiceActive || Broadcast.mode.value != BroadcastMode.NONE || ProxyBridge.live

    /** Держит связь ради уведомлений; true — пора уходить в оффлайн. */
    private suspend fun holdForMessages(app: Context): Boolean {
        // With no notifications wanted, go offline at once.
        if (!messagesWanted(app)) return true
        Log.i("gs-doze", "фон, но уведомления включены — держим связь")
        // The start of each step is recorded so the real sleep length can be measured.
        var napped = System.currentTimeMillis()
        delay(NOTIF_STEP_MS)
        while (true) {
            // Считаем реальное время шага, а не число шагов.
            val now = System.currentTimeMillis()
            if (foreground || mediaLive()) return false
            // A step should take about 60 s; above 80 s the process was frozen, so keeping the
            // socket is pointless. Example: 95000 ms > 60000 + 20000 → go offline.
            val actual = now - napped
            if (actual > NOTIF_STEP_MS + NOTIF_LAG_MS) {
                Log.i("gs-doze", "нас усыпили на ${actual / 1000}с — уходим честно")
                return true
            }
            if (!messagesWanted(app)) return true
            // If the connection is already down or in another state, go offline rather than hold
            // it.
            when (lastConn) {
                is ConnState.Connected, is ConnState.Reconnecting -> {}
                else -> return true
            }
            napped = System.currentTimeMillis()
            delay(NOTIF_STEP_MS)
        }
    }

    /**
     * Checks the app's two notification toggles and the system permission.
     */
    private fun messagesWanted(app: Context): Boolean {
        val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
        // Either toggle is enough, and both count as on when unset. The system must also allow
        // notifications.
        if (!(prefs.getBoolean("notify_channel_messages", true) ||
              prefs.getBoolean("notify_dm", true))) return false
        // If the system check throws, notifications count as disabled.
        return runCatching { NotificationManagerCompat.from(app).areNotificationsEnabled() }.getOrDefault(false)
    }

    /**
     * Disconnects on purpose and remembers where to return; onForeground later reconnects because
     * autoOffline is set.
     */
    private fun goOffline(app: Context) {
        val wasOnline = when (lastConn) {
            is ConnState.Connected, is ConnState.Reconnecting -> true
            else -> false
        }
        // Checked again here because the tunnel may have come up after holdForMessages checked it.
        if (!wasOnline || ProxyBridge.live) return
        autoOffline = true
        // Запоминаем комнату до обрыва, чтобы вернуться в неё после.
        val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
        val prefsKey = ChannelPrefs.scope(prefs, lastServer)
        // The room is stored under the server-scoped key, so coldJoin on the next connection can
        // enter it again.
        ChannelPrefs.setLastRoom(prefs, prefsKey, lastRoomName)
        // Clearing the target keeps legacyRejoin from treating this disconnect as a loss to
        // restore.
        forget()
        Log.i("gs-doze", "фон без эфира — отключаемся честно")
        runCatching { CoreBridge.cmd("Disconnect") }
        runCatching { VoiceService.stop(app) }
        // Reset so the next snapshot that turns voice or broadcast on calls setLowLatency and
        // setKeepAwake again.
        lastHot = false
        lastAwake = false
    }

    /**
     * Handles every snapshot in order: record state, track the connection phase, update wake
     * flags, handle a stopped broadcast, choose the restore path, cold join, enter the pending
     * room, then follow the channel proxy.
     */
    private suspend fun loop(app: Context, snapshots: StateFlow<Snapshot>) {
        val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
        snapshots.collect { snap ->
            val now = System.currentTimeMillis()
            // Запоминаем для автопереподключения — оно живёт отдельно от снимков.
            lastConn = snap.conn
            // The current room name comes from looking up the current channel id in rooms; it is
            // null when the current channel is not a room.
            lastVoiceActive = snap.voiceActive
            if (snap.server.isNotBlank()) lastServer = snap.server
            lastRoomName = snap.currentChannel
                ?.let { cid -> snap.rooms.firstOrNull { it.id == cid }?.name }
            val connected = snap.conn is ConnState.Connected
            // Any non-Connected state resets the phase, so the next Connected snapshot reruns
            // onSessionUp and allows one more cold join.
            if (!connected) {
                connectedSince = 0L
                coldJoinDone = false
            } else if (connectedSince == 0L) {
                connectedSince = now
                lastTryMs = 0L
                onSessionUp(app, snap)
            }
            // Сменился пользователь — кэши сессии больше не годятся.
            if (snap.myUser != null && snap.myUser != lastMyUser) {
                lastMyUser = snap.myUser
                Images.clearSessionCaches()
            }
            // hot means real-time audio or video while connected; awake also counts a live tunnel,
            // which needs no low latency.
            val hot = connected
                && (lastVoiceActive || Broadcast.mode.value != BroadcastMode.NONE)
            val awake = hot
                || ProxyBridge.live
            if (hot != lastHot) {
                lastHot = hot
                VoiceService.setLowLatency(app, hot)
            }
            if (awake != lastAwake) {
                lastAwake = awake
                VoiceService.setKeepAwake(app, awake)
                // When nothing keeps us awake any more while in the background, a fresh countdown
                // starts; an earlier one may have ended on mediaLive.
                if (!awake && !foreground) onBackground(app)
            }
            val stopped = snap.broadcastStopped
            // A null value clears the memory, so the same text arriving later is handled again.
            if (stopped == null) {
                lastStopped = null
            } else if (stopped != lastStopped) {
                lastStopped = stopped
                stopCapture(app, stopped)
            }
            // When the core restores channels itself, its restoringChannel is used and
            // legacyRejoin is skipped, so the legacy fields are not updated meanwhile.
            val rejoining = if (snap.coreRestores) snap.restoringChannel
                else legacyRejoin(app, prefs, snap, now)
            if (rejoining != null) {
                setRestoring(app, rejoining)
                // The broadcast stays paused while a channel is being restored.
                Broadcast.paused.value = true
            } else {
                clearRestoring(app, snap.voiceActive)
                // With nothing to restore, the broadcast is paused only while disconnected.
                Broadcast.paused.value = !connected
            }
            // Первый канал в списке — лобби.
            val lobby = snap.channels.firstOrNull()?.id
            val current = snap.currentChannel
            // One cold join per connection, only while in no channel or in the lobby, with no join
            // pending elsewhere and at least 60 s after the last give-up.
            if (connected && rejoining == null && !coldJoinDone
                && snap.channels.isNotEmpty()
                && (current == null || current == lobby)
                && PendingJoin.value == null && now - giveUpAtMs > 60_000L
            ) {
                coldJoinDone = true
                coldJoin(prefs, snap)
            }
            // Checked on every connected snapshot until the pending room is entered or dropped.
            if (connected && rejoining == null) enterPendingRoom(prefs, snap)
            followChannelProxy(app, snap, rejoining, now)
        }
    }

    /** Подстраивает туннель прокси под прокси текущего канала. */
    private fun followChannelProxy(app: Context, snap: Snapshot, rejoining: String?, now: Long) {
        // Keeps the live tunnel pointed at the proxy of the current channel, stops it when that is
        // not possible, and stops it after the proxy has been missing for PROXY_GONE_MS.
        val connected = snap.conn is ConnState.Connected
        val proxy = snap.channelProxy
        val target = ProxyBridge.target
        // With no live tunnel or no known target there is nothing to follow, and any missing-proxy
        // timer is reset.
        if (!ProxyBridge.live || target == null) {
            proxyGoneSince = 0L
            return
        }
        // While offline or restoring, the channel is not settled, so the tunnel is left alone and
        // the timer reset.
        if (!connected || rejoining != null) {
            proxyGoneSince = 0L
            return
        }
        // A usable proxy with its password present: reuse the tunnel if the upstream matches,
        // otherwise restart it or stop it.
        if (proxy != null && proxy.usable && !proxy.passMissing) {
            proxyGoneSince = 0L
            if (target.sameUpstream(proxy)) {
                // Same upstream: only the channel id the tunnel belongs to is updated.
                ProxyBridge.retarget(proxy.channelId)
                return
            }
            // Тот же прокси, но с другим паролем.
            val samePlace = target.host.equals(proxy.host, ignoreCase = true)
                && target.port == proxy.port && target.user == proxy.user
            // A restart needs stored consent for this proxy and VPN permission; VpnService.prepare
            // returns null when the permission is already granted.
            if (ProxyConsent.has(app, proxy)
                && runCatching { VpnService.prepare(app) == null }.getOrDefault(false)
            ) {
                Log.i(
                    "gs-proxy",
                    if (samePlace) "у прокси ${proxy.host}:${proxy.port} новый пароль — поднимаю заново"
                    else "канал сменился — туннель на ${proxy.host}:${proxy.port}",
                )
                // The tunnel is marked as starting with the new endpoint before the service
                // starts, which starts the start-time limit in watchBridge.
                ProxyBridge.starting(target.copy(proxy.channelId, proxy.host, proxy.port, proxy.user, proxy.pass))
                val started = runCatching {
                    ProxyBridgeService.start(
                        app, proxy.channelId, proxy.host, proxy.port, proxy.user, proxy.pass,
                        target.apps, target.blockQuic,
                    )
                }
                // If the start call throws, the tunnel is stopped instead of being left in
                // STARTING.
                if (!started.isSuccess) {
                    stopBridge(app, "Не удалось переключить туннель на прокси этого канала")
                }
                return
            }
            // Without consent the tunnel is stopped, with a message for a changed password or for
            // a different proxy.
            if (samePlace) {
                stopBridge(app, "У прокси канала сменился пароль — включи туннель заново")
            } else {
                stopBridge(
                    app,
                    "В этом канале другой прокси — туннель выключен. Включи заново, если доверяешь его владельцу.",
                )
            }
            return
        }
        // No usable proxy: the timer starts on the first such snapshot. It is checked only when
        // snapshots arrive, so the stop happens on the first one at least 45 s later.
        if (proxyGoneSince == 0L) proxyGoneSince = now
        if (now - proxyGoneSince < PROXY_GONE_MS) return
        proxyGoneSince = 0L
        stopBridge(app, "Прокси канала больше не действует — туннель выключен")
    }

    /**
     * Stops the tunnel, through the service when possible.
     */
    private fun stopBridge(app: Context, reason: String) {
        Log.i("gs-proxy", "гашу туннель: $reason")
        // If the service stop call does not throw, the fallback below is skipped.
        if (runCatching { ProxyBridgeService.stop(app, reason) }.isSuccess) return
        // Сервис не остановить — гасим туннель напрямую.
        runCatching { CoreBridge.get().proxyBridgeStop() }
        ProxyBridge.off(reason)
        runCatching { Notifications.alert(app, "Прокси канала", reason) }
    }

    /**
     * collectLatest cancels the polling loop of the previous state as soon as a new state arrives,
     * so each loop only watches the state it started with.
     */
    private suspend fun watchBridge(app: Context) {
        ProxyBridge.state.collectLatest { state ->
            val active = state.phase == ProxyBridge.Phase.UP || state.phase == ProxyBridge.Phase.STARTING
            // A starting or up tunnel keeps the device awake even without voice.
            if (active && !lastAwake) {
                lastAwake = true
                runCatching { VoiceService.setKeepAwake(app, true) }
            }
            // The wake lock is released only if voice or broadcast does not need it; in the
            // background a new countdown starts.
            if (!active && lastAwake && !lastHot) {
                lastAwake = false
                runCatching { VoiceService.setKeepAwake(app, false) }
                if (!foreground) onBackground(app)
            }
            if (!active) return@collectLatest
            while (true) {
                delay(BRIDGE_CHECK_MS)
                val now = System.currentTimeMillis()
                // A tunnel stuck in STARTING for more than 90 s since state.sinceMs is marked
                // failed and its service stopped.
                if (state.phase == ProxyBridge.Phase.STARTING) {
                    if (now - state.sinceMs > BRIDGE_START_LIMIT_MS) {
                        ProxyBridge.failed("Туннель так и не поднялся — попробуй включить заново")
                        runCatching { ProxyBridgeService.stop(app, null) }
                        return@collectLatest
                    }
                } else {
                    // If the check throws, the tunnel counts as down.
                    val running = runCatching { CoreBridge.get().proxyBridgeRunning() }.getOrDefault(false)
                    if (!running) {
                        stopBridge(app, "Туннель погас сам — включи прокси канала заново")
                        return@collectLatest
                    }
                    // After a full disconnect (Reconnecting does not count) the tunnel is stopped
                    // too.
                    if (lastConn is ConnState.Disconnected) {
                        stopBridge(app, "Ты вышел с сервера — прокси канала выключен")
                        return@collectLatest
                    }
                    // Reasserted on each check, since loop may have turned keep-awake off after
                    // voice stopped.
                    runCatching { VoiceService.setKeepAwake(app, true) }
                }
            }
        }
    }

    /** Возвращает в канал после переподключения; отдаёт имя восстанавливаемого канала или null. */
    private fun legacyRejoin(app: Context, prefs: SharedPreferences, snap: Snapshot, now: Long): String? {
        // Disconnected: a known target becomes pending, and its label is returned so the banner
        // shows while offline.
        val connected = snap.conn is ConnState.Connected
        if (!connected) {
            if (targetId != null) restorePending = true
            return if (restorePending) label else null
        }
        val current = snap.currentChannel
        val lobby = snap.channels.firstOrNull()?.id
        // Not restoring: either notice a lost channel or record the current one as the new target.
        if (!restorePending) {
            if (current != null) {
                // Нас выкинуло в лобби не по нашей воле — канал потерян.
                if (lobby != null && current == lobby && targetId != null
                    && targetId != lobby && now - userJoinAtMs > USER_JOIN_FRESH_MS
                ) {
                    giveUp(app, "Канал «${label ?: parentName ?: "?"}» больше недоступен")
                } else {
                    recordTarget(snap, current)
                }
            }
            return null
        }
        // Restored once we are in the target or in any non-lobby channel; the current channel then
        // becomes the new target.
        if (current != null && (current == targetId || (lobby != null && current != lobby))) {
            restorePending = false
            recordTarget(snap, current)
            return null
        }
        // Example: with GRACE 2.5 s, RETRY 5 s and GIVE_UP 20 s, attempts are made on snapshots
        // after about 2.5, 7.5, 12.5 and 17.5 s, and the first snapshot after 20 s gives up.
        val waited = now - connectedSince
        if (waited > GIVE_UP_MS) {
            giveUp(app, "Не удалось вернуться в «${label ?: parentName ?: "канал"}»")
            return null
        }
        if (waited > GRACE_MS && now - lastTryMs > RETRY_MS && snap.channels.isNotEmpty()) {
            lastTryMs = now
            rejoin(prefs, snap)
        }
        return label
    }

    /**
     * Stores the id, parent and display label of the channel we are in. Example: room "Music"
     * under channel "Home" gives the label "Home › Music".
     */
    private fun recordTarget(snap: Snapshot, cid: Long) {
        targetId = cid
        val room = snap.rooms.firstOrNull { it.id == cid }
        val parentOrSelf = snap.parentOrSelf(cid)
        val home = snap.channels.firstOrNull { it.id == parentOrSelf }
        parentId = room?.parent
        // The parent name is kept from before when the home channel is not listed in this
        // snapshot.
        if (home != null) parentName = home.name
        val homeName = home?.name ?: parentName
        label = when {
            room != null && homeName != null -> "$homeName › ${room.name}"
            room != null -> room.name
            else -> homeName ?: label
        }
    }

    /**
     * Tries the most specific target that exists in the snapshot: the room itself, then a
     * top-level channel, then the parent, then the home channel by name. The password is looked up
     * under the home channel's name.
     */
    private fun rejoin(prefs: SharedPreferences, snap: Snapshot) {
        val home = parentName
        val pass = home?.let { ChannelPrefs.password(prefs, ChannelPrefs.scope(snap, prefs), it) }
        val target = targetId
        val parent = parentId
        // Marks the join as ours so the lobby check in legacyRejoin does not fire right after it.
        userJoinAtMs = System.currentTimeMillis()
        when {
            target != null && snap.rooms.any { it.id == target } -> join(target, pass)
            target != null && parent == null && snap.channels.any { it.id == target } -> join(target, pass)
            parent != null && snap.channels.any { it.id == parent } -> join(parent, pass)
            home != null -> joinByName(home, pass)
        }
    }

    /** Входит в последний канал этого сервера и запоминает комнату, в которую потом зайти. */
    private fun coldJoin(prefs: SharedPreferences, snap: Snapshot) {
        // With no saved last channel for this server nothing happens, and coldJoinDone still stays
        // set.
        val scopeKey = ChannelPrefs.scope(snap, prefs)
        val name = ChannelPrefs.lastChannel(prefs, scopeKey) ?: return
        val pass = ChannelPrefs.password(prefs, scopeKey, name)
        val channel = snap.channels.firstOrNull { it.name == name }
        userJoinAtMs = System.currentTimeMillis()
        // The room is stored before joining, and enterPendingRoom takes over once the channel is
        // current.
        pendingRoomName = ChannelPrefs.lastRoom(prefs, scopeKey)
        pendingRoomHome = name
        // Joins by id when the channel is listed, otherwise by name.
        if (channel != null) join(channel.id, pass) else joinByName(name, pass)
    }

    /**
     * Enters the saved room once its channel is current, or drops it if the user is already there
     * or went elsewhere.
     */
    private fun enterPendingRoom(prefs: SharedPreferences, snap: Snapshot) {
        val room = pendingRoomName ?: return
        val cid = snap.currentChannel ?: return
        if (snap.rooms.any { it.id == cid && it.name == room }) {
            pendingRoomName = null; pendingRoomHome = null
            return
        }
        // Пользователь ушёл в другой канал — комната больше не нужна.
        val home = snap.channels.firstOrNull { it.id == snap.parentOrSelf(cid) }?.name
        if (home != null && home != pendingRoomHome) {
            pendingRoomName = null; pendingRoomHome = null
            return
        }
        // The room must be a direct child of the current channel; until it appears, the pending
        // room stays for the next snapshot.
        val target = snap.rooms.firstOrNull { it.name == room && it.parent == cid } ?: return
        pendingRoomName = null; pendingRoomHome = null
        userJoinAtMs = System.currentTimeMillis()
        // The room password is looked up by the room name in the same server scope.
        join(target.id, ChannelPrefs.password(prefs, ChannelPrefs.scope(snap, prefs), room))
    }

    /**
     * Join command by id; a missing password is sent as JSON null, and errors are ignored.
     */
    private fun join(id: Long, password: String?) {
        runCatching {
            CoreBridge.cmd("JoinChannel") {
                put("channel_id", id)
                put("password", password ?: JSONObject.NULL)
            }
        }
    }

    /**
     * Join command by name, for channels not in the snapshot; a missing password is sent as JSON
     * null.
     */
    private fun joinByName(name: String, password: String?) {
        runCatching {
            CoreBridge.cmd("JoinChannelByName") {
                put("name", name)
                put("password", password ?: JSONObject.NULL)
            }
        }
    }

    /**
     * Shows the restoring banner and status; an unchanged label does not refresh the status again.
     */
    private fun setRestoring(app: Context, name: String?) {
        val label = name ?: "канал"
        if (_restoring.value == label) return
        _restoring.value = label
        runCatching { VoiceService.refreshStatus(app, "Переподключаюсь к «$label»…") }
    }

    /**
     * Only acts when a banner was shown, and then sets the status text for the current broadcast
     * or voice mode.
     */
    private fun clearRestoring(app: Context, voiceActive: Boolean) {
        if (_restoring.value == null) return
        _restoring.value = null
        runCatching {
            VoiceService.refreshStatus(
                app,
                when (Broadcast.mode.value) {
                    BroadcastMode.CAMERA -> "Трансляция с камеры"
                    BroadcastMode.SCREEN -> "Трансляция экрана"
                    else -> if (voiceActive) "Эфир активен" else "Только чат"
                },
            )
        }
    }

    /** Прекращает восстановление и трансляцию и сообщает пользователю причину. */
    private fun stopCapture(app: Context, text: String) {
        // Read before forget so that capture is stopped only if a broadcast was running.
        val wasLive = Broadcast.mode.value != BroadcastMode.NONE
        restorePending = false
        // Starts the 60 s pause on cold join.
        giveUpAtMs = System.currentTimeMillis()
        forget()
        if (wasLive) {
            runCatching { CameraService.stop(app) }
            runCatching { ScreenCaptureService.stop(app) }
            // The overlay is hidden on the main looper because this code runs on
            // Dispatchers.Default.
            Handler(Looper.getMainLooper()).post { runCatching { BroadcastOverlay.hide() } }
        }
        runCatching { GsToast.show(text) }
        runCatching { Notifications.alert(app, "Мой Эфир", text) }
        runCatching { VoiceService.refreshStatus(app, if (lastVoiceActive) "Эфир активен" else "Только чат") }
    }

    /**
     * Adds to the reason whether a broadcast was also turned off, then stops everything through
     * stopCapture.
     */
    private fun giveUp(app: Context, reason: String) {
        stopCapture(
            app,
            if (Broadcast.mode.value != BroadcastMode.NONE) "$reason — трансляция выключена, ты в Лобби"
            else "$reason — ты в Лобби",
        )
    }

    /** Наблюдатель сети один на процесс: при смене сети переподключаемся к серверу. */
    @Synchronized
    private fun watchNetwork(app: Context) {
        // netWatched is set only after registration succeeds, so a failed registration is tried
        // again on the next attach.
        if (netWatched) return
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val prefs = app.getSharedPreferences("gs", Context.MODE_PRIVATE)
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Last non-VPN default network seen by this callback.
                private var last: Network? = null

                override fun onAvailable(network: Network) {
                    // Свой же VPN-туннель сменой сети не считаем.
                    val isVpn = runCatching {
                        cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    }.getOrDefault(false)
                    // Our own VPN tunnel becoming the default network must not cause a reconnect.
                    if (isVpn) return
                    val prev = last
                    last = network
                    // The first network seen is only recorded, and the same network coming back
                    // again is ignored.
                    if (prev == null || prev == network) return
                    val server = lastServer.ifBlank { null }
                        ?: prefs.getString("addr", null) ?: return
                    val nick = prefs.getString("nick", MainActivity.DEFAULT_NICK) ?: MainActivity.DEFAULT_NICK
                    // Reconnects only when the session was up or already reconnecting, so a user
                    // who left the server is not pulled back.
                    when (lastConn) {
                        is ConnState.Connected, is ConnState.Reconnecting -> {
                            Log.i("gs-net", "сеть сменилась — реконнект")
                            runCatching {
                                CoreBridge.cmd("Connect") {
                                    put("addr", server); put("nickname", nick)
                                    put("admin_pass", JSONObject.NULL)
                                }
                            }
                        }
                        else -> {}
                    }
                }
            })
            netWatched = true
        }
    }
}
