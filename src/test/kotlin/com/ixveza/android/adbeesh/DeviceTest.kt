/*
 * Shared setup for the tests that pair with a WirelessDebuggingDevice. Before each test it
 * installs the key store provider with no keys and starts a new device. After each test it
 * destroys any service the host still holds and closes the device. Subclasses get workflows built
 * from a code lambda or from the notification classes. paired() gives an AdbPairing that has
 * already paired using the device's current code.
 */
package com.ixveza.android.adbeesh

import android.app.Application
import com.ixveza.android.adbeesh.notifications.NotificationCallback
import com.ixveza.android.adbeesh.notifications.NotificationCodeProvider
import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingCallback
import com.ixveza.android.adbeesh.pairing.AdbPairingCodeProvider
import com.ixveza.android.adbeesh.pairing.AdbPairingWorkflow
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FakeAndroidKeyStore
import standin.ServiceHost
import standin.WirelessDebuggingDevice

/** Each test gets the host's AndroidKeyStore, a fresh stand-in device and a service host. */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own host.
     */
    protected val host = ServiceHost(app)
    protected lateinit var device: WirelessDebuggingDevice

    @Before
    fun startDevice() {
        // install() also forgets every stored key, so the key store is empty at the start of each
        // test.
        FakeAndroidKeyStore.install()
        device = WirelessDebuggingDevice()
    }

    @After
    fun stopDevice() {
        // The service may already have stopped by the time the flow ends, hence the safe call.
        host.service?.destroy()
        device.close()
    }

    protected fun provider(code: suspend () -> String?) = object : AdbPairingCodeProvider {
        override suspend fun provideCode(sessionId: String, port: Int) = code()
    }

    protected fun workflow(provider: AdbPairingCodeProvider, vararg callbacks: AdbPairingCallback) =
        AdbPairingWorkflow.Builder().withCodeProvider(provider)
            .apply { callbacks.forEach { addCallback(it) } }
            .build()

    protected fun notificationWorkflow(config: NotificationFlowConfig = NotificationFlowConfig()) =
        workflow(NotificationCodeProvider(app, config), NotificationCallback(app, config))

    /**
     * Suspends until ensurePaired has finished with the device's own code, then returns the
     * pairing.
     */
    protected suspend fun paired(id: String) =
        AdbPairing.get(app, id).also { it.ensurePaired(workflow(provider { device.pairingCode })) }
}
