package ru.brivoro.app

import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.brivoro.app.core.CoreBridge
import uniffi.gsmobile.UniffiLib
import uniffi.gsmobile.uniffiCallbackInterfaceCoreListener

/**
 * Each test starts its core as a new process would: in this test's data dir, with [world] (the
 * stand-in's world.json, CORE-STANDIN.md) written there first. CoreBridge keeps one core per
 * process, so the one that GsApp built for an earlier test is let go.
 */
class FreshCore(private val world: String? = null) : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        world?.let { File(app.filesDir.apply { mkdirs() }, "world.json").writeText(it) }
        CoreBridge::class.java.getDeclaredField("core").apply { isAccessible = true }.set(null, null)
        // The native side keeps one listener table per process, set when a sandbox first loads the
        // library; a test class in another Robolectric sandbox hands it this sandbox's table again.
        uniffiCallbackInterfaceCoreListener.register(UniffiLib.INSTANCE)
        CoreBridge.init(app)
    }
}
