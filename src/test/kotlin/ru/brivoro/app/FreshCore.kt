package ru.brivoro.app

import androidx.core.content.FileProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.ui.LexiconCache
import uniffi.gsmobile.Core
import uniffi.gsmobile.CoreListener
import uniffi.gsmobile.UniffiLib
import uniffi.gsmobile.uniffiCallbackInterfaceCoreListener

/**
 * Each test starts its core as a new process would: in this test's data dir, with [world] (the
 * stand-in's world.json, CORE-STANDIN.md) written there first. CoreBridge keeps one core per
 * process, so the one that GsApp built for an earlier test is freed.
 */
class FreshCore(private val world: String? = null) : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        world?.let { File(app.filesDir.apply { mkdirs() }, "world.json").writeText(it) }
        // The native library keeps one listener table per process, the last registered; each
        // Robolectric sandbox has classes of its own, so this one's goes in again, before this
        // sandbox's earlier core is freed through it.
        uniffiCallbackInterfaceCoreListener.register(UniffiLib.INSTANCE)
        val field = CoreBridge::class.java.getDeclaredField("core").apply { isAccessible = true }
        val old = field.get(null) as Core?
        // The new core takes the old one's place at once (as CoreBridge.init builds it): a
        // collector of an earlier test that is still winding down never finds none.
        field.set(null, Core(app.filesDir.absolutePath, listener = object : CoreListener {
            override fun onStateChanged() { CoreBridge.stateTick.tryEmit(Unit) }
        }))
        // Theme lexicons come from the core (the world's "lexicon"); a new process has read none.
        (LexiconCache::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(LexiconCache) as HashMap<*, *>).clear()
        // FileProvider keeps each authority's roots for the process: this test's dirs are new.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        old?.destroy()
    }

    /** A core left behind stays quiet: no timed events reach another sandbox's listener table. */
    override fun after() {
        runCatching { CoreBridge.cmd("Disconnect") }
    }
}
