// The README's example: an app pairs with the stand-in device through the notification, then runs
// two shell commands. Run it with: mvn -q test -Dtest=PairingExample
package example

import com.ixveza.android.adbeesh.notifications.NotificationCallback
import com.ixveza.android.adbeesh.notifications.NotificationCodeProvider
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingWorkflow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.FakeAndroidKeyStore
import standin.ServiceHost
import standin.WirelessDebuggingDevice

@RunWith(RobolectricTestRunner::class)
class PairingExample {
    @Test
    fun pairThenRunShell() {
        val context = RuntimeEnvironment.getApplication()
        FakeAndroidKeyStore.install() // the host's AndroidKeyStore
        WirelessDebuggingDevice().use { device -> // the phone, with Wireless debugging on
            val host = ServiceHost(context) { title, text -> println("Notification: $title. $text") } // runs AdbPairingService
            val pairing = AdbPairing.get(context, "example")
            val workflow = AdbPairingWorkflow.Builder()
                .withCodeProvider(NotificationCodeProvider(context))
                .addCallback(NotificationCallback(context))
                .build()

            val paired = host.start { pairing.ensurePaired(workflow) }
            host.typeCode(device.pairingCode) // the user reads the code off the phone's screen
            host.await(paired)
            println("Status: ${pairing.status.value}")

            host.run {
                pairing.openSession().use { session ->
                    for (command in listOf("echo Hello from the device", "ls /no/such/file")) {
                        val result = session.shell(command)
                        println("$ $command")
                        println("  exit ${result.exitCode}, output: ${result.output.trim()}, error: ${result.error?.trim()}")
                    }
                }
            }
            pairing.close()
        }
    }
}
