/*
 * Turns one JSON snapshot of the core's state into an immutable Snapshot that the UI reads, and
 * adds two lookups over its room list. Snapshot.parse builds a single JSONObject and reads every
 * constructor field from it by key. It passes array elements to private helpers in the companion,
 * and each helper casts its element to JSONObject and fills one row type. Nothing is shared
 * between calls: each parse returns a new value, and parentOrSelf and currentRoom only read the
 * rooms and currentChannel already stored in it.
 */
package ru.brivoro.app.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot — разобранный JSON снимка состояния ядра.
 */
data class Snapshot(
    /** Состояние подключения. */
    val conn: ConnState = ConnState.Disconnected,
    /** id своего пользователя ([my_user]); [null], если его нет. */
    val myUser: Long? = null,
    val isAdmin: Boolean = false,
    val myStatus: String = "Online",
    val channels: List<ChannelUi> = emptyList(),
    /** id текущего канала. */
    val currentChannel: Long? = null,
    val users: List<UserUi> = emptyList(),
    val messages: List<ChatLineUi> = emptyList(),
    val publicServers: List<PublicServerUi> = emptyList(),
    /** Ошибка загрузки списка публичных серверов ([null], если её нет). */
    val publicServersError: String? = null,
    /** Серверы в локальной сети (поле [discovered]). */
    val lanServers: List<LanServerUi> = emptyList(),
    val muted: Boolean = false,
    val deafened: Boolean = false,
    val voiceActive: Boolean = false,
    val onAir: Set<Long> = emptySet(),
    val pttActive: Boolean = false,
    /** Пинг в мс ([null] — не измерен). */
    val pingMs: Int? = null,
    /** Личные сообщения по id собеседника. */
    val pms: Map<Long, List<PmLineUi>> = emptyMap(),
    val pmNames: Map<Long, String> = emptyMap(),
    /** Собеседники с непрочитанными личными сообщениями. */
    val pmUnread: Set<Long> = emptySet(),
    /** Прогресс передачи файлов по id файла. */
    val fileProgress: Map<Long, FileProgressUi> = emptyMap(),
    /** Голосование за командира; [null] — голосования нет. */
    val squadVote: SquadVoteUi? = null,
    /** Итог голосования; [null] — итога нет. */
    val squadReveal: SquadRevealUi? = null,
    /** Роли по id канала. */
    val channelRoles: Map<Long, List<RoleUi>> = emptyMap(),
    /** email аккаунта ([null] — гость). */
    val accountEmail: String? = null,
    /** Последняя ошибка входа или регистрации; [null] — ошибки нет. */
    val authError: String? = null,
    val siteLogin: Pair<String, String>? = null,
    /** «О себе» аккаунта. */
    val accountBio: String? = null,
    val accountAccent: Int? = null,
    /** Закреп канала; [null] — закрепа нет. */
    val channelPin: ChannelPinUi? = null,
    /** id своего аккаунта ([my_acc]); [null] — гость. */
    val myAcc: Long? = null,
    /** Участники по id канала. */
    val channelMembers: Map<Long, List<MemberUi>> = emptyMap(),
    val rosterAcc: Map<Long, Long> = emptyMap(),
    val channelProxy: ProxyUi? = null,
    /** Распознанный текст голоса по id. */
    val voiceTexts: Map<Long, String> = emptyMap(),
    val dmPeers: List<DmPeerUi> = emptyList(),
    /** Переписка 1:1 по id аккаунта собеседника. */
    val dms: Map<Long, List<DmLineUi>> = emptyMap(),
    /** По ts сообщения: реакции [Triple(эмодзи, число, своя)] и число комментариев. */
    val msgMeta: Map<Long, MsgMetaUi> = emptyMap(),
    /** Опросы по ts сообщения. */
    val polls: Map<Long, PollUi> = emptyMap(),
    /** Закреплённые сообщения. */
    val pinned: List<PinnedUi> = emptyList(),
    /** Открытая ветка: ts корня и её строки; [null] — ветка не открыта. */
    val thread: Pair<Long, List<ChatLineUi>>? = null,
    /** Есть ли ещё история канала. */
    val historyHasMore: Boolean = false,
    /** ts отредактированных сообщений. */
    val editedMsgs: Set<Long> = emptySet(),
    /** Ники тех, кто печатает. */
    val typing: List<String> = emptyList(),
    /** Последняя активность по id канала. */
    val channelActivity: Map<Long, Long> = emptyMap(),
    val rooms: List<RoomUi> = emptyList(),
    /** Имя канала из [rejoin] ([null] — возврата нет). */
    val restoringChannel: String? = null,
    val broadcastStopped: String? = null,
    /** Ядро присылает поле [rejoin]. */
    val coreRestores: Boolean = false,
    val server: String = "",
    /** Темы по id канала. */
    val channelThemes: Map<Long, Int> = emptyMap(),
    val currentTheme: Int = 0,
    /** Флаг [leave] ядра: пока он стоит, двойной тап по сообщению не цитирует его. */
    val leave: Boolean = false,
) {
    /** Родитель комнаты с этим id или сам id, если такой комнаты нет. */
    fun parentOrSelf(channelId: Long): Long = rooms.firstOrNull { it.id == channelId }?.parent ?: channelId

    /** Комната текущего канала, если она есть. */
    fun currentRoom(): RoomUi? = currentChannel?.let { id -> rooms.firstOrNull { it.id == id } }

    // Holds the entry point, parse, and its row parsers. The helpers take Any? so they can be
    // passed as function references such as ::parseChatLine. Each one throws ClassCastException if
    // an element is not a JSON object, and that aborts the whole parse.
    companion object {
        /** Разобрать JSON снимка ядра. */
        fun parse(json: String): Snapshot {
            // The JSONObject constructor throws JSONException when the text is malformed or its
            // top level is not an object. parse does not catch it, so the caller gets the
            // exception and no partial Snapshot.
            val o = JSONObject(json)
            // Every parameter is passed explicitly, so the data class defaults apply only to a
            // Snapshot built some other way. Here absent keys fall back to org.json defaults of
            // false, 0 or "", with "Online" for myStatus and 0 for currentTheme. Id sets such as
            // onAir, pmUnread and editedMsgs go through toSet, so [3, 3, 5] becomes {3, 5}. Tuple
            // arrays need a minimum length or give null: two items for siteLogin and thread, three
            // for channelPin, and extra items are ignored. Keys of roster_acc and voice_texts go
            // through toLong, so a non-numeric key throws NumberFormatException.
            return Snapshot(
                conn = ConnState.parse(o.opt("conn")),
                myUser = o.optLongOrNull("my_user"),
                isAdmin = o.optBoolean("is_admin"),
                myStatus = o.optString("my_status", "Online"),
                channels = o.optJSONArray("channels").map(::parseChannel),
                currentChannel = o.optLongOrNull("current_channel"),
                users = o.optJSONArray("users").map(::parseUser),
                messages = o.optJSONArray("messages").map(::parseChatLine),
                publicServers = o.optJSONArray("public_servers").map(::parsePublicServer),
                publicServersError = if (o.isNull("public_servers_error")) null
                    else o.optString("public_servers_error").takeIf { it.isNotBlank() },
                lanServers = o.optJSONArray("discovered").map(::parseLanServer),
                muted = o.optBoolean("muted"),
                deafened = o.optBoolean("deafened"),
                voiceActive = o.optBoolean("voice_active"),
                onAir = o.optJSONArray("on_air").let { a ->
                    if (a == null) emptySet() else (0 until a.length()).map { a.getLong(it) }.toSet()
                },
                pttActive = o.optBoolean("ptt_active"),
                pingMs = if (o.isNull("ping_ms")) null else o.optInt("ping_ms"),
                pms = o.optJSONObject("pms").mapKeysLong { arr -> (arr as JSONArray).map(::parsePmLine) },
                pmNames = o.optJSONObject("pm_names").mapKeysLong { it as String },
                pmUnread = o.optJSONArray("pm_unread").let { a ->
                    if (a == null) emptySet() else (0 until a.length()).map { a.getLong(it) }.toSet()
                },
                fileProgress = o.optJSONObject("file_progress").mapKeysLong { p ->
                    val m = p as JSONObject
                    // The arguments are positional: got, total, done, then the failure text. The
                    // failure text is null when the key is missing or JSON null, so
                    // {"got":512,"total":2048} yields FileProgressUi(512, 2048, false, null).
                    FileProgressUi(m.optLong("got"), m.optLong("total"), m.optBoolean("done"),
                        if (m.isNull("failed")) null else m.optString("failed"))
                },
                squadVote = o.optJSONObject("squad_vote")?.let { v ->
                    SquadVoteUi(
                        candidates = v.optJSONArray("candidates").map { it as Number }.map { it.toLong() },
                        deadlineMs = v.optLong("deadline_ms")
                    )
                },
                squadReveal = o.optJSONObject("squad_reveal")?.let { v ->
                    SquadRevealUi(
                        commander = v.optLong("commander"),
                        seed = v.optLong("seed"),
                        rolesDeadlineMs = v.optLong("roles_deadline_ms")
                    )
                },
                channelRoles = o.optJSONObject("channel_roles").mapKeysLong { arr ->
                    (arr as JSONArray).map { role -> (role as JSONObject).let { RoleUi(it.optString("name"), it.optInt("freq"), it.optString("duty")) } }
                },
                accountEmail = o.optStringOrNull("account_email"),
                authError = o.optStringOrNull("auth_error"),
                siteLogin = o.optJSONArray("site_login")?.takeIf { it.length() >= 2 }
                    ?.let { r -> r.getString(0) to r.getString(1) },
                accountBio = o.optStringOrNull("account_bio"),
                accountAccent = if (o.isNull("account_accent")) null else o.optInt("account_accent"),
                channelPin = o.optJSONArray("channel_pin")?.takeIf { it.length() >= 3 }
                    ?.let { r -> ChannelPinUi(r.getLong(0), r.getString(1), r.getLong(2)) },
                myAcc = o.optLongOrNull("my_acc"),
                rosterAcc = o.optJSONObject("roster_acc")
                    ?.let { m -> m.keys().asSequence().associate { it.toLong() to m.optLong(it) } }
                    ?: emptyMap(),
                channelMembers = o.optJSONObject("channel_members").mapKeysLong { arr ->
                    (arr as JSONArray).map { m -> (m as JSONObject).let { MemberUi(it.optLong("acc"), it.optString("nick"), it.optBoolean("online"), it.optLong("last_seen")) } }
                },
                channelProxy = o.optJSONObject("channel_proxy")?.let { m ->
                    ProxyUi(channelId = m.optLong("channel_id"), ver = m.optInt("ver"), kind = m.optInt("kind"),
                        host = m.optString("host"), port = m.optInt("port"), user = m.optString("user"),
                        pass = m.optString("pass"), share = m.optInt("share"),
                        apps = m.optJSONArray("apps")?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList(),
                        consent = m.optBoolean("consent"))
                },
                voiceTexts = o.optJSONObject("voice_texts")
                    ?.let { m -> m.keys().asSequence().associate { it.toLong() to m.optString(it) } }
                    ?: emptyMap(),
                dmPeers = o.optJSONArray("dm_peers").map { p ->
                    (p as JSONObject).let { DmPeerUi(it.optLong("acc"), it.optString("nick"), it.optBoolean("online"),
                        it.optLong("last_seen"), it.optString("last_body"), it.optLong("last_ts"), it.optInt("unread")) }
                },
                dms = o.optJSONObject("dms").mapKeysLong { arr -> (arr as JSONArray).map { l -> (l as JSONObject).let { DmLineUi(it.optLong("from"), it.optString("body"), it.optLong("ts"), !it.isNull("image")) } } },
                msgMeta = o.optJSONObject("msg_meta").mapKeysLong { m ->
                    val meta = m as JSONObject
                    // Each reaction is a three-item array read by index as emoji, count and own
                    // flag, so ["x",4,true] becomes Triple("x", 4, true). getString, getInt and
                    // getBoolean throw JSONException if an item is missing or cannot be converted.
                    // comments is 0 when absent.
                    MsgMetaUi(
                        reactions = meta.optJSONArray("reactions").map { r ->
                            (r as JSONArray).let { Triple(it.getString(0), it.getInt(1), it.getBoolean(2)) }
                        },
                        comments = meta.optInt("comments")
                    )
                },
                pinned = o.optJSONArray("pinned").map { p ->
                    (p as JSONObject).let { PinnedUi(it.optLong("msg_ts"), it.optString("nick"), it.optString("snippet")) }
                },
                polls = o.optJSONObject("polls").mapKeysLong { p ->
                    val m = p as JSONObject
                    // Every options item must be a string and every counts item a number, or the
                    // casts throw ClassCastException. myVote stays null when my_vote is missing or
                    // JSON null, so that case stays distinct from a vote at index 0.
                    PollUi(
                        question = m.optString("question"),
                        options = m.optJSONArray("options").map { it as String },
                        counts = m.optJSONArray("counts").map { (it as Number).toInt() },
                        myVote = if (m.isNull("my_vote")) null else m.optInt("my_vote"),
                        author = m.optString("author"),
                        closed = m.optBoolean("closed")
                    )
                },
                thread = o.optJSONArray("thread")?.takeIf { it.length() >= 2 }?.let { r ->
                    r.getLong(0) to r.optJSONArray(1).map(::parseChatLine)
                },
                historyHasMore = o.optBoolean("history_has_more"),
                editedMsgs = o.optJSONArray("edited_msgs")
                    ?.let { a -> (0 until a.length()).map { a.getLong(it) }.toSet() }
                    ?: emptySet(),
                typing = o.optJSONArray("typing").map { it as String },
                channelActivity = o.optJSONObject("channel_activity").mapKeysLong { (it as Number).toLong() },
                rooms = o.optJSONArray("rooms").map(::parseRoom),
                // Имя канала для автовозврата (null, если пусто или поля нет).
                restoringChannel = o.optStringOrNull("rejoin")?.takeIf { it.isNotBlank() },
                broadcastStopped = o.optStringOrNull("broadcast_stopped")?.takeIf { it.isNotBlank() },
                // Само наличие поля [rejoin] говорит, что ядро умеет автовозврат.
                coreRestores = o.has("rejoin"),
                server = o.optString("server"),
                channelThemes = o.optJSONObject("channel_themes").mapKeysLong { (it as Number).toInt() },
                currentTheme = o.optInt("current_theme", 0),
                leave = o.optBoolean("leave"),
            )
        }

        /**
         * Builds a RoomUi, using org.json defaults for absent keys. A room without "parent" gets
         * parent 0, so parentOrSelf returns 0 for that room's id rather than the id itself.
         */
        private fun parseRoom(v: Any?): RoomUi = (v as JSONObject).run {
            RoomUi(id = optLong("id"), parent = optLong("parent"), name = optString("name"),
                userCount = optInt("user_count"), voice = optBoolean("voice"), temp = optBoolean("temp"),
                expiresAt = optLong("expires_at"), ownerAcc = optLong("owner_acc"))
        }

        /**
         * Reads one channel entry. A missing user_count or emblem_ver becomes 0, and a missing
         * has_password or has_emblem becomes false, through org.json's opt defaults.
         */
        private fun parseChannel(v: Any?): ChannelUi = (v as JSONObject).run {
            ChannelUi(id = optLong("id"), name = optString("name"), userCount = optInt("user_count"),
                hasPassword = optBoolean("has_password"),
                owner = optLongOrNull("owner"),
                hasEmblem = optBoolean("has_emblem"), emblemVer = optLong("emblem_ver"))
        }

        /**
         * Reads one user row. status falls back to "Online" in the same way as myStatus. Absent
         * numeric fields such as channel_id, avatar_ver and freq become 0, so a user without
         * channel_id gets channelId 0.
         */
        private fun parseUser(v: Any?): UserUi = (v as JSONObject).run {
            UserUi(userId = optLong("user_id"), nickname = optString("nickname"), channelId = optLong("channel_id"),
                speaking = optBoolean("speaking"), muted = optBoolean("muted"), isAdmin = optBoolean("is_admin"),
                status = optString("status", "Online"), serverMuted = optBoolean("server_muted"),
                hasAvatar = optBoolean("has_avatar"), avatarVer = optLong("avatar_ver"),
                isCommander = optBoolean("is_commander"), role = optStringOrNull("role"),
                freq = optInt("freq"))
        }

        /**
         * Builds one chat line. It is used both for the top-level messages array and for the lines
         * inside thread, so both lists share the same shape and defaults.
         */
        private fun parseChatLine(v: Any?): ChatLineUi = (v as JSONObject).run {
            // Необязательное вложение [file].
            val f = optJSONObject("file")
            // Необязательная цитата [reply].
            val r = optJSONObject("reply")
            // kind takes the string form of whatever JSON value is stored and becomes "Other" only
            // when opt returns null, as it does for an absent key. thumb maps to hasThumb.
            // replyNick and replySnippet are null only when there is no reply object; a reply
            // object that lacks nick or snippet gives "" instead.
            ChatLineUi(nick = optString("nick"), body = optString("body"), ts = optLong("ts"),
                system = optBoolean("system"),
                file = f?.let { ChatFileUi(fileId = it.optLong("file_id"), from = it.optLong("from"),
                    ownerAcc = it.optLong("owner_acc"), name = it.optString("name"),
                    kind = it.opt("kind")?.toString() ?: "Other", size = it.optLong("size"),
                    hasThumb = it.optBoolean("thumb")) },
                replyNick = r?.optString("nick"),
                replySnippet = r?.optString("snippet"))
        }

        /**
         * Reads one private message line. A missing from_me gives fromMe false.
         */
        private fun parsePmLine(v: Any?): PmLineUi = (v as JSONObject).run {
            PmLineUi(fromMe = optBoolean("from_me"), body = optString("body"), ts = optLong("ts"))
        }

        /**
         * Reads one public server. pingMs is null for a missing or null ping_ms, so an unmeasured
         * server differs from a measured 0. online has three states: true, false or null.
         */
        private fun parsePublicServer(v: Any?): PublicServerUi = (v as JSONObject).run {
            PublicServerUi(name = optString("name"), host = optString("host"), port = optInt("port"),
                region = optString("region"),
                pingMs = if (isNull("ping_ms")) null else optInt("ping_ms"),
                // null, если сервер ещё не опрашивали.
                online = if (!isNull("online")) optBoolean("online") else null)
        }

        /**
         * Turns one LAN discovery entry into a LanServerUi. When a reply object is present, its
         * control_port, server_name and user_count are used. Otherwise host and port come from
         * addr alone and the name falls back to the fixed label.
         */
        private fun parseLanServer(v: Any?): LanServerUi = (v as JSONObject).run {
            // [addr] вида "host:port"; без [reply] порт берётся из адреса, иначе 7001.
            val addr = optString("addr")
            val host = addr.substringBeforeLast(':', addr)
            val reply = optJSONObject("reply")
            val port = if (reply != null) reply.optInt("control_port")
                else addr.substringAfterLast(':', "7001").toIntOrNull() ?: 7001
            // The fixed label and 0 users apply only when reply is missing. A reply without
            // server_name gives an empty name, because optString returns "" for an absent key.
            LanServerUi(name = reply?.optString("server_name") ?: "Локальный сервер",
                host = host, port = port, users = reply?.optInt("user_count") ?: 0)
        }
    }
}
