package ru.brivoro.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import ru.brivoro.app.core.PendingDm
import ru.brivoro.app.core.PendingOpenChannel
import ru.brivoro.app.core.Updater
import ru.brivoro.app.ui.AudioPrefs
import ru.brivoro.app.ui.MainScreen
import ru.brivoro.app.ui.ThemeAccent

/**
 * Единственная активность: поднимает наблюдатели сессии и уведомлений и показывает главный экран.
 */
class MainActivity : ComponentActivity() {
    private val vm: GsViewModel by viewModels()

    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeOpenExtras(intent)
        SessionWatcher.attach(this, vm.snapshot)
        NotificationWatcher.attach(this, vm.snapshot)
        AudioPrefs.apply(this)
        ThemeAccent.load(getSharedPreferences("gs", MODE_PRIVATE))
        // Запись о падении читается один раз: при пересоздании активности её уже нет.
        val crash = if (savedInstanceState == null) GsApp.takeCrash(this) else null
        if (savedInstanceState == null) Updater.check(this)
        if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent { MainScreen(vm, crash) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeOpenExtras(intent)
    }

    /** Переход из уведомления: канал по имени или диалог по аккаунту собеседника. */
    private fun takeOpenExtras(i: Intent?) {
        i?.getStringExtra("open_channel_name")?.let { PendingOpenChannel.value = it }
        if (i?.hasExtra("open_dm") == true) PendingDm.value = i.getLongExtra("open_dm", 0L)
    }

    companion object {
        /** Ник по умолчанию (тот же, что GsStrings.defaultNick без строк ядра). */
        const val DEFAULT_NICK = "Без имени"
    }
}
