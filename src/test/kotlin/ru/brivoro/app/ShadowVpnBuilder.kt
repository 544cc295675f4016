package ru.brivoro.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The phone's VPN builder: Android's own calls InetAddress.parseNumericAddress, which the JVM
 * under Robolectric lacks. Apps not on the phone are refused, as Android does; establish() hands
 * a real descriptor. Set for every test in robolectric.properties (one sandbox for all).
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(a: String, p: Int) = real
    @Implementation fun addRoute(a: String, p: Int) = real
    @Implementation fun addDnsServer(a: String) = real
    @Implementation fun addDisallowedApplication(pkg: String) = real
    @Implementation fun addAllowedApplication(pkg: String) = real.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)
    }
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
