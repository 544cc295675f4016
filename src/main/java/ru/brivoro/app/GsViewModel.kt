/*
 * Keeps the UI's view of the core as one Snapshot flow and turns UI actions into core commands. A
 * collector started in init listens to CoreBridge.stateTick, re-reads the core's JSON snapshot
 * only when its revision changes, and publishes the parsed result to snapshot. Most actions go out
 * as named commands, either with a JSON body through CoreBridge.cmd or with a single value through
 * CoreBridge.cmdValue. Some calls (DMs, DM images, files, avatar, emblem, feedback) use the core
 * object directly and run on the calling thread. Connecting, disconnecting, joining and leaving
 * also notify SessionWatcher first, and invites to another server are parked in PendingJoin.
 */
package ru.brivoro.app

import android.content.res.Resources
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.brivoro.app.broadcast.VideoDecoders
import ru.brivoro.app.core.ChannelPrefs
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.PendingJoin
import ru.brivoro.app.core.RoleUi
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.ui.GsToast
import uniffi.gsmobile.coreLog

/**
 * Мост «UI ↔ ядро»: команды уходят в ядро через [CoreBridge], а состояние UI читает
 * единым снимком ([Snapshot]), который перечитывается по сигналу ядра.
 */
class GsViewModel : ViewModel() {

    /**
     * Only the collector in init writes this, on Dispatchers.Default. The value is set only after
     * a parse has finished, so readers never see a half-built snapshot.
     */
    private val _snapshot = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot

    /**
     * Revision of the last snapshot that parsed. The failure path sets it back to 0, so the next
     * tick reads the snapshot again. It is read and written only inside the collector.
     */
    private var lastRev: ULong = 0uL
    /** Анти-спам лога по парсингу: не чаще раза в 10с. */
    private var lastParseLogMs: Long = 0L

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // На каждый сигнал ядра перечитываем снимок, но только если rev изменился.
            // Парсинг идёт вне главного потока; после каждого сигнала — пауза 80мс.
            CoreBridge.stateTick.collect {
                val core = CoreBridge.get()
                // Example: ticks that see rev 7, 7 and then 8 parse the snapshot twice, because
                // the second 7 is skipped.
                val rev = core.rev()
                if (rev != lastRev) {
                    lastRev = rev
                    // Битый снимок не роняет корутину: rev сбрасывается, чтобы следующий
                    // сигнал перепарсил снимок заново.
                    val snap = runCatching { Snapshot.parse(core.snapshotJson()) }
                    snap.onSuccess { _snapshot.value = it }
                    snap.onFailure {
                        lastRev = 0uL // не защёлкиваем rev — перепарсит следующий снимок
                        val msg = "СНИМОК-РАЗБОР упал (rev=${rev}): ${it.message}"
                        android.util.Log.e("gs-snap", msg, it)
                        val now = System.currentTimeMillis()
                        // lastParseLogMs starts at 0, so the first failure is always copied to the
                        // core log. Later failures within 10 s of that copy go only to Logcat.
                        if (now - lastParseLogMs > 10_000L) {
                            lastParseLogMs = now
                            // Диагностика дублируется в лог ядра.
                            runCatching { coreLog(msg) }
                        }
                    }
                }
                // collect handles one tick at a time, so this pause leaves at least 80 ms between
                // two snapshot reads. It also runs for ticks that found no new rev.
                delay(80)
            }
        }
        // Сразу запрашиваем первый снимок.
        CoreBridge.stateTick.tryEmit(Unit)
    }

    // ── Команды на ядро ──

    /** [adminPass] — пароль администратора сервера. null или пустая строка уходят как JSON null. */
    fun connect(addr: String, nickname: String, adminPass: String? = null) {
        // The old session's watch state is dropped before the new server is recorded. The watcher
        // gets the address in the same normalised form that acceptInvite compares against.
        SessionWatcher.forget()
        SessionWatcher.onServerPicked(ru.brivoro.app.core.ChannelPrefs.norm(addr))
        CoreBridge.cmd("Connect") {
            put("addr", addr); put("nickname", nickname)
            put("admin_pass", adminPass?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        }
    }

    /** Запрос качества видео: поддерживаемые кодеки, потолок длинной стороны кадра и пол потерь.
     *  [pli] поднимает пол loss до 5; при нехватке ключевых кадров — до 16. */
    fun requestVideoQuality(target: Long, level: Int, pli: Boolean = false) {
        // The body carries the target, the level, the decoder codec mask, a frame-size ceiling and
        // a loss value. The ceiling and loss are worked out below from the screen and the target's
        // decoder state.
        CoreBridge.cmd("RequestVideoQuality") {
            put("target", target); put("level", level)
            put("codecs", VideoDecoders.codecMask())
            val dm = Resources.getSystem().displayMetrics
            val full = maxOf(dm.widthPixels, dm.heightPixels)
            // Потолок длинной стороны: 3 — полный экран, 2 — не больше 960, иначе 480.
            put("max_dim", when (level) {
                3 -> full
                2 -> minOf(full, 960)
                else -> 480
            })
            // The floors stack by max. The target's loss is raised to the PLI floor when pli is
            // set, then raised again to the key-starved floor if that target lacks key frames. A
            // value already above a floor is kept.
            val loss = VideoDecoders.lossFor(target).let { if (pli) maxOf(it, VideoDecoders.PLI_LOSS_FLOOR) else it }
            put("loss", if (VideoDecoders.keyStarvedFor(target)) maxOf(loss, VideoDecoders.KEY_STARVED_LOSS) else loss)
        }
    }

    fun saveProfile(bio: String, accentIdx: Int) {
        CoreBridge.cmd("SaveProfile") { put("bio", bio); put("accent_idx", accentIdx) }
    }
    fun disconnect() { SessionWatcher.forget(); CoreBridge.cmd("Disconnect") }

    fun fetchPublicServers() { CoreBridge.cmd("FetchPublicServers") }

    fun discover() { CoreBridge.cmd("Discover") }

    fun sendText(body: String) { CoreBridge.cmdValue("SendText", body) }
    /** Сообщение с цитатой-ответом. */
    fun sendTextReply(body: String, replyNick: String, replySnippet: String) {
        CoreBridge.cmd("SendTextReply") { put("body", body); put("reply_nick", replyNick); put("reply_snippet", replySnippet) }
    }
    fun setTyping() { CoreBridge.cmd("SetTyping") }

    /**
     * Purely local UI state: it is never sent to the core.
     */
    private val _quote = MutableStateFlow<ChatLineUi?>(null)
    /** Сообщение, на которое отвечает поле ввода чата; null — ответа нет. */
    val quote: StateFlow<ChatLineUi?> = _quote
    /** Процитировать сообщение в поле ввода (null — снять цитату). */
    fun quoteMsg(line: ChatLineUi?) { _quote.value = line }

    fun toggleMuted() { CoreBridge.cmd("ToggleMuted") }
    fun toggleDeafened() { CoreBridge.cmd("ToggleDeafened") }

    fun setVoiceActive(active: Boolean) { CoreBridge.cmdValue("SetVoiceActive", active) }

    /**
     * A null password is sent as JSON null, so the key is always present. Unlike connect, an empty
     * password is not blank-checked and is sent as is.
     */
    fun joinChannel(id: Long, password: String?) {
        SessionWatcher.onUserJoin()
        CoreBridge.cmd("JoinChannel") { put("channel_id", id); put("password", password ?: org.json.JSONObject.NULL) }
    }
    fun joinChannelByName(name: String, password: String?) {
        SessionWatcher.onUserJoin()
        CoreBridge.cmd("JoinChannelByName") { put("name", name); put("password", password ?: org.json.JSONObject.NULL) }
    }
    fun createChannel(name: String, password: String?, theme: Int) {
        CoreBridge.cmd("CreateChannel") { put("name", name); put("password", password ?: JSONObject.NULL); put("theme", theme) }
    }
    fun setChannelTheme(channelId: Long, theme: Int) {
        CoreBridge.cmd("SetChannelTheme") { put("channel_id", channelId); put("theme", theme) }
    }
    /**
     * ttl_min is sent even when temp is false.
     */
    fun createRoom(parent: Long, name: String, voice: Boolean, temp: Boolean, ttlMin: Int) {
        CoreBridge.cmd("CreateRoom") {
            put("parent", parent); put("name", name); put("voice", voice); put("temp", temp); put("ttl_min", ttlMin)
        }
    }
    fun deleteRoom(room: Long) { CoreBridge.cmdValue("DeleteRoom", room) }
    fun transcribeVoice(fileId: Long) { CoreBridge.cmdValue("TranscribeVoice", fileId) }
    fun requestChannelProxy(channelId: Long) {
        CoreBridge.cmd("RequestChannelProxy") { put("channel_id", channelId) }
    }
    /**
     * A null pass becomes JSON null, and apps becomes a JSON array in list order.
     */
    fun setChannelProxy(channelId: Long, enabled: Boolean, kind: Int, host: String, port: Int, user: String,
                        pass: String?, share: Int, apps: List<String>) {
        CoreBridge.cmd("SetChannelProxy") {
            put("channel_id", channelId); put("enabled", enabled); put("kind", kind)
            put("host", host); put("port", port); put("user", user)
            put("pass", pass ?: JSONObject.NULL)
            put("share", share)
            put("apps", JSONArray(apps))
        }
    }
    fun setProxyConsent(channelId: Long, on: Boolean) {
        CoreBridge.cmd("SetProxyConsent") { put("channel_id", channelId); put("on", on) }
    }
    fun setRoomVoice(room: Long, voice: Boolean) {
        CoreBridge.cmd("SetRoomVoice") { put("room", room); put("voice", voice) }
    }
    fun setRoomLife(room: Long, temp: Boolean, ttlMin: Int) {
        CoreBridge.cmd("SetRoomLife") { put("room", room); put("temp", temp); put("ttl_min", ttlMin) }
    }
    /**
     * A room is entered with the same JoinChannel command and no password, so SessionWatcher is
     * notified here too.
     */
    fun joinRoom(roomId: Long) { joinChannel(roomId, null) }
    fun joinByPin(pin: String) {
        SessionWatcher.onUserJoin()
        CoreBridge.cmd("JoinByPin") { put("pin", pin) }
    }
    /**
     * Приглашение: пин — вход по пину, иначе вход по имени канала с паролем из ссылки. Приглашение
     * на другой сервер ждёт в [PendingJoin]: его подхватывает главный экран (подключение, затем вход).
     */
    fun acceptInvite(join: Invite.Join) {
        // A missing or blank server in the invite counts as the current server. Example: if both
        // addresses normalise to the same string, the join happens on this server.
        val there = join.server?.let { ChannelPrefs.norm(it) }
        // The early return sends nothing to the core. The main screen later connects and then
        // joins.
        if (!there.isNullOrEmpty() && there != ChannelPrefs.norm(snapshot.value.server)) { PendingJoin.value = join; return }
        // A non-null pin wins. The channel name and the link's password are used only when there
        // is no pin.
        if (join.pin != null) joinByPin(join.pin) else joinChannelByName(join.channel, join.password)
    }
    fun requestChannelPin(channelId: Long, rotate: Boolean = false) {
        CoreBridge.cmd("RequestChannelPin") { put("channel_id", channelId); put("rotate", rotate) }
    }
    fun sendPrivate(to: Long, body: String) {
        CoreBridge.cmd("SendPrivate") { put("to", to); put("body", body) }
    }
    fun leaveChannel(channelId: Long) {
        // Leaving goes through the same onUserJoin hook as joining.
        SessionWatcher.onUserJoin()
        CoreBridge.cmdValue("LeaveChannel", channelId)
    }
    fun requestChannelMembers(channelId: Long) {
        CoreBridge.cmdValue("RequestChannelMembers", channelId)
    }

    /** Личное сообщение: синхронный вызов ядра; при ошибке ядро возвращает её текст, который показывается тостом. */
    fun sendDm(to: Long, body: String, image: ByteArray? = null) {
        // Blocks the calling thread until the core answers. A non-null result is an error text
        // shown as a toast, and null means nothing is shown.
        val err = CoreBridge.get().sendDm(to.toULong(), body, image)
        if (err != null) GsToast.show(err)
    }
    /** Байты картинки из личной переписки по собеседнику и ts сообщения, или null. */
    fun dmImage(peer: Long, ts: Long): ByteArray? = CoreBridge.get().dmImage(peer.toULong(), ts.toULong())
    fun requestDmList() { CoreBridge.cmd("RequestDmList") }
    fun requestDmHistory(peer: Long) { CoreBridge.cmdValue("RequestDmHistory", peer) }
    fun dmRead(peer: Long) { CoreBridge.cmdValue("DmRead", peer) }
    /** Кнопка приглашения в сообщении лички: приглашение ждёт входа в [ru.brivoro.app.core.PendingJoin]. */
    fun queueInvite(join: ru.brivoro.app.core.Invite.Join) { ru.brivoro.app.core.PendingJoin.value = join }

    // ── Сообщения: реакции/закреп/правка/удаление/ветка/опрос ──
    fun react(msgTs: Long, emoji: String, on: Boolean) {
        CoreBridge.cmd("React") { put("msg_ts", msgTs); put("emoji", emoji); put("on", on) }
    }
    fun pinMsg(msgTs: Long, on: Boolean) {
        CoreBridge.cmd("PinMsg") { put("msg_ts", msgTs); put("on", on) }
    }
    fun editMsg(msgTs: Long, body: String) {
        CoreBridge.cmd("EditMsg") { put("msg_ts", msgTs); put("body", body) }
    }
    fun deleteMsg(msgTs: Long) { CoreBridge.cmd("DeleteMsg") { put("msg_ts", msgTs) } }
    fun sendComment(msgTs: Long, body: String) {
        CoreBridge.cmd("SendComment") { put("msg_ts", msgTs); put("body", body) }
    }
    fun openThread(msgTs: Long) { CoreBridge.cmd("OpenThread") { put("msg_ts", msgTs) } }
    fun createPoll(question: String, options: List<String>) {
        // Options become a JSON array in list order. Their index is what votePoll sends as option.
        CoreBridge.cmd("CreatePoll") { put("question", question); put("options", org.json.JSONArray(options)) }
    }
    fun votePoll(pollTs: Long, option: Int) {
        CoreBridge.cmd("VotePoll") { put("poll_ts", pollTs); put("option", option) }
    }
    fun closePoll(pollTs: Long) { CoreBridge.cmd("ClosePoll") { put("poll_ts", pollTs) } }
    fun closeThread() { CoreBridge.cmd("CloseThread") }
    fun loadOlder() { CoreBridge.cmd("LoadOlderHistory") }

    fun setStatus(status: String) { CoreBridge.cmdValue("SetStatus", status) }
    fun holdStart(down: Boolean) { CoreBridge.cmdValue("HoldStart", down) }
    /**
     * With no candidate, the vote is sent as JSON null, not left out.
     */
    fun voteCommander(candidate: Long?) { CoreBridge.cmdValue("VoteCommander", candidate ?: org.json.JSONObject.NULL) }
    fun pickRole(role: String, freq: Int) { CoreBridge.cmd("PickRole") { put("role", role); put("freq", freq) } }
    fun assignRole(user: Long, role: String, freq: Int) { CoreBridge.cmd("AssignRole") { put("user", user); put("role", role); put("freq", freq) } }
    fun setActiveFreq(freq: Int) { CoreBridge.cmdValue("SetActiveFreq", freq) }
    fun requestChannelRoles(channelId: Long) { CoreBridge.cmdValue("RequestChannelRoles", channelId) }
    fun requestWarehouseMaps(channelId: Long) { CoreBridge.cmdValue("RequestWarehouseMaps", channelId) }
    fun fetchMap(fileId: Long) { CoreBridge.cmdValue("FetchMap", fileId) }
    /** Загрузить схему по пути к файлу. */
    fun uploadMap(path: String) { CoreBridge.cmd("UploadMap") { put("path", path) } }
    /** Открепить схему от канала. */
    fun unpinMap(channelId: Long, fileId: Long) { CoreBridge.cmd("UnpinMap") { put("channel_id", channelId); put("file_id", fileId) } }

    /** Отправить файл по пути — синхронно через ядро. */
    fun sendFile(path: String, caption: String = "") { CoreBridge.get().sendFile(path, caption) }
    /**
     * Unlike sendFile, this is queued as a command, so the method returns before the download
     * finishes.
     */
    fun downloadFile(fileId: Long, dest: String) { CoreBridge.cmd("DownloadFile") { put("file_id", fileId); put("dest", dest) } }
    fun deleteFile(fileId: Long) { CoreBridge.cmdValue("DeleteFile", fileId) }
    fun authRegister(email: String, password: String) { CoreBridge.cmd("AuthRegister") { put("email", email); put("password", password) } }
    fun authLogin(email: String, password: String) { CoreBridge.cmd("AuthLogin") { put("email", email); put("password", password) } }
    fun authToken(token: String) { CoreBridge.cmdValue("AuthToken", token) }

    /** Начать вход через Яндекс. */
    fun beginYandexAuth() { CoreBridge.cmd("BeginYandexAuth") }

    /** Начать вход через сайт. */
    fun beginSiteLogin() { CoreBridge.cmd("BeginSiteLogin") }

    fun authLogout() { CoreBridge.cmd("AuthLogout") }
    /**
     * Calls the core directly on the caller's thread; the JPEG bytes are handed over as given.
     */
    fun setAvatar(jpeg: ByteArray) { CoreBridge.get().setAvatar(jpeg) }
    /** Загрузить эмблему канала (jpeg) — синхронно через ядро. */
    fun uploadEmblem(channelId: Long, jpeg: ByteArray) { CoreBridge.get().uploadEmblem(channelId.toInt().toUInt(), jpeg) }
    /**
     * Removal is sent as a queued command with the full Long id. Upload instead calls the core
     * directly and keeps only the low 32 bits of the id.
     */
    fun removeEmblem(channelId: Long) { CoreBridge.cmdValue("RemoveChannelEmblem", channelId) }
    /** Отзыв или сообщение об ошибке, с необязательной картинкой — синхронно через ядро. */
    fun sendFeedback(isBug: Boolean, text: String, image: ByteArray?) {
        // The bug flag is sent as 1u for a bug report and 0u for plain feedback.
        CoreBridge.get().sendFeedback(if (isBug) 1u else 0u, text, image)
    }
    fun setChannelRoles(channelId: Long, roles: List<RoleUi>) {
        CoreBridge.cmd("SetChannelRoles") {
            put("channel_id", channelId)
            put("roles", org.json.JSONArray().apply {
                // Each role becomes an object with name, freq and duty, in list order. An empty
                // list sends an empty roles array.
                roles.forEach { r -> put(org.json.JSONObject().apply { put("name", r.name); put("freq", r.freq); put("duty", r.duty) }) }
            })
        }
    }

    // ── Модерация ──
    fun kickUser(userId: Long) { CoreBridge.cmdValue("KickUser", userId) }
    /**
     * Moderation commands send the user id as a single value, except serverMute, which needs an
     * object with user and muted.
     */
    fun banUser(userId: Long) { CoreBridge.cmdValue("BanUser", userId) }
    fun serverMute(userId: Long, muted: Boolean) { CoreBridge.cmd("SetServerMute") { put("user", userId); put("muted", muted) } }
    fun deleteChannel(channelId: Long) { CoreBridge.cmdValue("DeleteChannel", channelId) }
    /**
     * The new name is sent as given; nothing trims or checks it here.
     */
    fun renameChannel(channelId: Long, newName: String) { CoreBridge.cmd("RenameChannel") { put("channel_id", channelId); put("new_name", newName) } }
}
