package ru.brivoro.app.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Log
import ru.brivoro.app.Notifications
import ru.brivoro.app.core.CoreBridge

/**
 * Туннель прокси канала: VpnService отдаёт ядру интерфейс, ядро гонит трафик выбранных
 * приложений (или всех) через upstream канала. Само приложение в туннель не попадает никогда.
 * Состояние — в [ProxyBridge]; старт и остановка — командами [start] и [stop], по очереди
 * в своём потоке.
 */
class ProxyBridgeService : VpnService() {
    private val thread = HandlerThread("gs-proxy").also { it.start() }
    private val worker = Handler(thread.looper)
    /** Интерфейс туннеля; закрываем сами после остановки моста в ядре. */
    private var tun: ParcelFileDescriptor? = null
    private var current: ProxyBridge.Target? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val t = ProxyBridge.Target(
                    channelId = intent.getLongExtra(EXTRA_CHANNEL, 0L),
                    host = intent.getStringExtra(EXTRA_HOST).orEmpty(),
                    port = intent.getIntExtra(EXTRA_PORT, 0),
                    user = intent.getStringExtra(EXTRA_USER).orEmpty(),
                    pass = intent.getStringExtra(EXTRA_PASS).orEmpty(),
                    apps = intent.getStringArrayListExtra(EXTRA_APPS).orEmpty(),
                    blockQuic = intent.getBooleanExtra(EXTRA_QUIC, false),
                )
                ProxyBridge.starting(t)
                worker.post { bringUp(t, startId) }
            }
            ACTION_STOP -> {
                val reason = intent.getStringExtra(EXTRA_REASON)
                worker.post { shutdown(reason); stopSelf(startId) }
            }
            // Запуск системой (например, постоянный VPN) без нашей команды — туннеля не поднимаем.
            else -> worker.post { if (tun == null) stopSelf(startId) }
        }
        return START_NOT_STICKY
    }

    /** Поднимает туннель на [t] или переключает уже идущий. */
    private fun bringUp(t: ProxyBridge.Target, startId: Int) {
        val core = CoreBridge.get()
        val prev = current
        // Тот же маршрут (приложения, QUIC) — интерфейс оставляем, ядру меняем только upstream.
        if (prev != null && tun != null && prev.apps.toSet() == t.apps.toSet() && prev.blockQuic == t.blockQuic
            && runCatching { core.proxyBridgeSetUpstream(t.host, t.port.toUShort(), t.user, t.pass) }.getOrDefault(false)
        ) {
            current = t
            ProxyBridge.up(t)
            Log.i("gs-proxy", "туннель переключён на ${t.address}")
            return
        }
        val err: String? = runCatching {
            val b = Builder()
                .setSession("Прокси канала")
                .setMtu(1500)
                .addAddress("10.111.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
            if (t.apps.isEmpty()) {
                // Весь трафик телефона, кроме нашего: голос и видео идут напрямую.
                b.addDisallowedApplication(packageName)
            } else {
                // Удалённые с телефона приложения пропускаем; если не осталось ни одного,
                // пустой список пустил бы в туннель весь трафик — не поднимаемся.
                val added = t.apps.filter { it != packageName }
                    .count { runCatching { b.addAllowedApplication(it) }.isSuccess }
                if (added == 0) return@runCatching "Выбранных приложений нет на телефоне — выбери заново"
            }
            // null — у приложения нет (или отозвано) разрешения на VPN.
            val fd = b.establish() ?: return@runCatching "Android не дал поднять туннель — включи прокси заново"
            // Старый мост гасим только теперь: новый интерфейс уже заменил прежний.
            runCatching { core.proxyBridgeStop() }
            closeTun()
            tun = fd
            core.proxyBridgeStart(fd.fd, t.host, t.port.toUShort(), t.user, t.pass, t.blockQuic)
        }.getOrElse { "Туннель не поднялся: ${it.message}" }
        if (err != null) {
            Log.w("gs-proxy", "туннель на ${t.address} не поднялся: $err")
            runCatching { core.proxyBridgeStop() }
            closeTun()
            current = null
            ProxyBridge.failed(err)
            stopSelf(startId)
            return
        }
        current = t
        ProxyBridge.up(t)
        Log.i("gs-proxy", "туннель поднят: ${t.address}, приложений ${t.apps.size.takeIf { it > 0 } ?: "все"}")
    }

    /**
     * Гасит мост и интерфейс. Без причины уже выставленный FAILED не трогаем (его причину
     * показывает экран прокси); с причиной — OFF с ней и уведомление.
     */
    private fun shutdown(reason: String?) {
        runCatching { CoreBridge.get().proxyBridgeStop() }
        closeTun()
        current = null
        if (reason != null || ProxyBridge.state.value.phase != ProxyBridge.Phase.FAILED) ProxyBridge.off(reason)
        if (reason != null) runCatching { Notifications.alert(this, "Прокси канала", reason) }
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    /** Туннель отобрала система: пользователь выключил VPN или включил другой. */
    override fun onRevoke() {
        worker.post { shutdown("Туннель выключен системой — прокси канала не работает"); stopSelf() }
    }

    override fun onDestroy() {
        // Сервис уходит с живым туннелем — не оставляем интерфейс без моста.
        worker.post { if (tun != null) shutdown(null) }
        thread.quitSafely()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_START = "ru.brivoro.app.proxy.START"
        private const val ACTION_STOP = "ru.brivoro.app.proxy.STOP"
        private const val EXTRA_CHANNEL = "channel_id"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_USER = "user"
        private const val EXTRA_PASS = "pass"
        private const val EXTRA_APPS = "apps"
        private const val EXTRA_QUIC = "block_quic"
        private const val EXTRA_REASON = "reason"

        /**
         * Поднять туннель (или переключить идущий). Разрешение VpnService.prepare должно быть
         * уже выдано. Ошибку старта сервиса не глушим — вызывающий решает сам.
         */
        fun start(
            context: Context, channelId: Long, host: String, port: Int, user: String, pass: String,
            apps: List<String>, blockQuic: Boolean,
        ) {
            context.startService(
                Intent(context, ProxyBridgeService::class.java).setAction(ACTION_START)
                    .putExtra(EXTRA_CHANNEL, channelId)
                    .putExtra(EXTRA_HOST, host)
                    .putExtra(EXTRA_PORT, port)
                    .putExtra(EXTRA_USER, user)
                    .putExtra(EXTRA_PASS, pass)
                    .putStringArrayListExtra(EXTRA_APPS, ArrayList(apps))
                    .putExtra(EXTRA_QUIC, blockQuic)
            )
        }

        /**
         * Погасить туннель командой сервису; [reason] (если есть) — в состояние и уведомление.
         * Бросает, если сервис недоступен: тогда вызывающий гасит мост сам.
         */
        fun stop(context: Context, reason: String?) {
            context.startService(
                Intent(context, ProxyBridgeService::class.java).setAction(ACTION_STOP)
                    .putExtra(EXTRA_REASON, reason)
            )
        }
    }
}
