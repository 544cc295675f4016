/*
 * Draws the voice bar for the current channel in one of two states, chosen by snap.voiceActive.
 * When voice is off, it shows a warning and an action that turns voice on, first asking for
 * RECORD_AUDIO if it is missing. When voice is on, it shows counts, a status chip and buttons for
 * mic, sound, speaker and leaving. Everything it displays comes from the Snapshot. Every action
 * goes out through GsViewModel or VoiceService, so the bar only changes once a new snapshot
 * arrives.
 */
package ru.brivoro.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headset
import androidx.compose.material.icons.outlined.HeadsetOff
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.voice.VoiceService

/**
 * Полоса голоса в виде канала. Без эфира — предупреждение и «Включить эфир» (RECORD_AUDIO
 * спрашивается здесь же); в эфире — сколько в эфире и в канале, микрофон, звук, динамик,
 * статус и выход из эфира.
 */
@Composable
fun VoiceBar(snap: Snapshot, vm: GsViewModel, accent: Color) {
    // The context is used by VoiceService calls, the permission check and SharedPreferences.
    val ctx = LocalContext.current
    // Эфир включается, только если сервис голоса поднялся.
    val start = { if (VoiceService.start(ctx)) vm.setVoiceActive(true) }
    // The launcher is created before the early return, so it exists in the voice-off branch, which
    // is where it is launched. After a grant, start() can still do nothing if VoiceService.start
    // returns false.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else GsToast.show("Без доступа к микрофону эфир не включить")
    }
    // Both branches share this modifier; the off branch adds vertical padding to it.
    val bar = Modifier.fillMaxWidth().background(Gs.panel).padding(horizontal = Gs.sGroup)
    if (!snap.voiceActive) {
        Row(bar.padding(vertical = Gs.sStep), verticalAlignment = Alignment.CenterVertically) {
            // Нажатый ПТТ при выключенном эфире — громкое предупреждение.
            Text(
                if (snap.pttActive) GsStrings.voiceOffSpeaking else GsStrings.voiceOff,
                Modifier.weight(1f),
                color = if (snap.pttActive) Gs.red else Gs.textDim, fontSize = Gs.textSmall,
            )
            Text(
                GsStrings.voiceOffAction,
                Modifier.tvFocusFrame(Gs.shapeTight).clickable {
                    // With permission, voice starts at once; otherwise the request result comes
                    // back through the launcher callback above.
                    if (VoiceService.hasMicPermission(ctx)) start() else mic.launch(Manifest.permission.RECORD_AUDIO)
                }.padding(Gs.sHalf),
                color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
            )
        }
        // Returning here drops the remembered prefs and speaker state below from the composition.
        // Turning voice back on reads speaker from prefs again.
        return
    }
    val prefs = remember { ctx.getSharedPreferences("gs", Context.MODE_PRIVATE) }
    // Defaults to true when the "speaker" key is absent; toggling changes only this local state
    // and VoiceService, never prefs.
    var speaker by remember { mutableStateOf(prefs.getBoolean("speaker", true)) }
    // Counts users whose channelId equals currentChannel. For example, with 5 users of whom 3 are
    // in the current channel, it shows 3, whatever the on-air count is.
    val here = snap.users.count { it.channelId == snap.currentChannel }
    Row(bar, verticalAlignment = Alignment.CenterVertically) {
        Text(
            "${GsStrings.onAir(snap.onAir.size)} · ${GsStrings.people(here)}",
            Modifier.weight(1f), color = Gs.green, fontSize = Gs.textSmall,
        )
        // Статус по кругу: на месте → АФК → занят.
        val next = when (snap.myStatus) { "Online" -> "Afk"; "Afk" -> "Busy"; else -> "Online" }
        // Any status other than "Afk" or "Busy" is shown as on place, and its next value is
        // "Online". For example, "Busy" shows ЗАНЯТ and a click sends "Online".
        Text(
            when (snap.myStatus) { "Afk" -> "АФК"; "Busy" -> "ЗАНЯТ"; else -> "НА МЕСТЕ" },
            Modifier.tvFocusFrame(Gs.shapeTight).clickable { vm.setStatus(next) }.padding(Gs.sHalf),
            color = Gs.khaki, fontSize = Gs.textMicro, fontWeight = FontWeight.Bold,
        )
        // Icon, description and tint all follow snap.muted; the click only asks the view model to
        // toggle it.
        GsIconButton(
            if (snap.muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
            if (snap.muted) "Включить микрофон" else "Выключить микрофон",
            if (snap.muted) Gs.red else Gs.text,
        ) { vm.toggleMuted() }
        GsIconButton(
            if (snap.deafened) Icons.Outlined.HeadsetOff else Icons.Outlined.Headset,
            if (snap.deafened) "Включить звук" else "Выключить звук",
            if (snap.deafened) Gs.red else Gs.text,
        ) { vm.toggleDeafened() }
        // The local flag flips first, and its new value is what VoiceService.setSpeaker receives.
        GsIconButton(
            if (speaker) Icons.AutoMirrored.Outlined.VolumeUp else Icons.Outlined.PhoneInTalk,
            if (speaker) "Громкая связь" else "Разговорный динамик",
            Gs.text,
        ) { speaker = !speaker; VoiceService.setSpeaker(ctx, speaker) }
        // The shutdown order is the reverse of start: the view model is cleared first, then the
        // service stops.
        GsIconButton(Icons.Outlined.PowerSettingsNew, "Выключить эфир", accent) {
            vm.setVoiceActive(false)
            VoiceService.stop(ctx)
        }
    }
}
