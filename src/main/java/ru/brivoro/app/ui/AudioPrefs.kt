package ru.brivoro.app.ui

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

import ru.brivoro.app.core.CoreBridge

object AudioPrefs {
    /**
     * syncCore additionally writes the notification flags back to the core settings.
     */
    fun apply(context: Context, syncCore: Boolean = false) {
        val p = context.getSharedPreferences("gs", Context.MODE_PRIVATE)
        val core = CoreBridge.get()
        // Fill local prefs from the core settings once, before they are read.
        seedFromCore(p)
        core.setMasterVolume(p.getFloat("master", DEF_MASTER))
        core.setBeepVolume(p.getFloat("beep", DEF_BEEP))
        core.setVox(p.getBoolean("vox", DEF_VOX), p.getFloat("vox_thr", DEF_VOX_THR), p.getInt("vox_hang", DEF_VOX_HANG).toUInt())
        core.setMicGain(p.getFloat("mic_gain", DEF_MIC_GAIN))
        core.setDsp(
            p.getBoolean("ns", true), p.getBoolean("agc", true),
            p.getBoolean("hp", true), p.getBoolean("echo", false),
        )
        // One-time migration: stored jitter values above 100 ms are reset to the default.
        if (!p.getBoolean("jitter_migrated", false)) {
            if (p.getInt("jitter", DEF_JITTER) > 100) p.edit().putInt("jitter", DEF_JITTER).apply()
            // The flag is set even when nothing was reset. A value above 100 chosen later is kept
            // on every further apply.
            p.edit().putBoolean("jitter_migrated", true).apply()
        }
        core.setJitterMs(p.getInt("jitter", DEF_JITTER).toUInt())
        // Chat history setting and its storage limit.
        core.setChatHistory(p.getBoolean("chat_hist", true), p.getFloat("chat_gb", 1.0f))
        // Push the notification sound / do-not-disturb flags into the core settings
        // (read-modify-write on a background thread, only when they differ).
        if (syncCore) {
            // Read on the calling thread, so the background thread writes the values current at
            // the time of the call.
            val notifySound = p.getBoolean("notify_sound", true)
            val notifyDnd = p.getBoolean("notify_dnd_in_call", false)
            // A daemon thread does not keep the process's JVM from exiting.
            Thread {
                // Any failure to read, parse or save the settings is dropped, and nothing is
                // retried.
                runCatching {
                    JSONObject(core.settingsJson()).let { v ->
                        if (v.optBoolean("notify_sound", true) != notifySound ||
                            v.optBoolean("notify_dnd_in_call", false) != notifyDnd
                        ) {
                            v.put("notify_sound", notifySound)
                            v.put("notify_dnd_in_call", notifyDnd)
                            // Saved only on a real difference, so an unchanged apply causes no
                            // write.
                            core.saveSettingsJson(v.toString())
                        }
                    }
                }
            }.apply { isDaemon = true }.start()
        }
    }
    /**
     * Reads local prefs only. Before the first apply it returns DEF_VOX, even for an existing
     * installation.
     */
    fun voxEnabled(context: Context): Boolean =
        context.getSharedPreferences("gs", Context.MODE_PRIVATE).getBoolean("vox", DEF_VOX)

    /** Runs only while "vox" is not stored yet: copies the core settings into the local prefs. */
    private fun seedFromCore(p: SharedPreferences) {
        if (p.contains("vox")) return
        // An existing installation is recognised by any of these keys; it gets VOX on.
        val isLegacy = listOf("nick", "addr", "onboarded", "last_channel").any(p::contains)
        // Returns false if reading or parsing the core settings fails, and then no key is written.
        val migrated = runCatching {
            val v = org.json.JSONObject(CoreBridge.get().settingsJson())
            p.edit()
                .putBoolean("vox", if (isLegacy) true else v.optBoolean("vox_enabled", DEF_VOX))
                .putFloat("vox_thr", v.optDouble("vox_threshold", DEF_VOX_THR.toDouble()).toFloat())
                .putInt("vox_hang", v.optInt("vox_hangover_ms", DEF_VOX_HANG))
                .putFloat("master", v.optDouble("master_volume", DEF_MASTER.toDouble()).toFloat())
                .putFloat("mic_gain", v.optDouble("mic_gain", DEF_MIC_GAIN.toDouble()).toFloat())
                .putFloat("beep", v.optDouble("beep_volume", DEF_BEEP.toDouble()).toFloat())
                .putBoolean("ns", v.optBoolean("noise_suppression", true))
                .putBoolean("agc", v.optBoolean("agc", true))
                .putBoolean("hp", v.optBoolean("high_pass", true))
                .putBoolean("echo", v.optBoolean("echo_suppression", false))
                .putBoolean("notify_channel_messages", v.optBoolean("notify_channel_messages", true))
                .putBoolean("notify_dm", v.optBoolean("notify_dm", true))
                .putBoolean("notify_mentions_only", v.optBoolean("notify_mentions_only", false))
                .putBoolean("notify_sound", v.optBoolean("notify_sound", true))
                .putBoolean("notify_vibrate", v.optBoolean("notify_vibrate", true))
                .putBoolean("notify_dnd_in_call", v.optBoolean("notify_dnd_in_call", false))
                .apply()
            true
        }.getOrElse { false }
        // On a fresh installation where the copy failed, "vox" stays absent. Seeding is then tried
        // again on the next apply.
        if (!migrated && isLegacy) {
            p.edit().putBoolean("vox", true).apply()
        }
    }
    // Default values of the audio settings.
    const val DEF_VOX_THR = 0.03f
    const val DEF_VOX_HANG = 800
    const val DEF_MIC_GAIN = 1.0f
    const val DEF_MASTER = 1.0f
    const val DEF_BEEP = 0.25f
    /**
     * Lies within the 100 ms limit that the jitter migration enforces.
     */
    const val DEF_JITTER = 60
    /** VOX is off by default. */
    const val DEF_VOX = false
}
