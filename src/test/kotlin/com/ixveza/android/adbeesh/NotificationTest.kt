/*
 * Runs the notification workflow end to end and checks what it posted, through Robolectric's
 * NotificationManager and the shadow of the running service. Each test starts pairing through
 * host.start and pumps until a reply action is shown. It then types a code and awaits the result.
 * The cases are: the stage titles in order; caller customisation of titles, buttons, id and
 * channel; closing a pairing while it waits for the code; and two sessions handing one foreground
 * service over.
 */
package com.ixveza.android.adbeesh

import android.app.Notification
import android.app.NotificationManager
import com.ixveza.android.adbeesh.exceptions.AdbAuthenticationException
import com.ixveza.android.adbeesh.notifications.NotificationFlowConfig
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingStatus
import java.util.concurrent.CancellationException
import kotlin.test.assertFailsWith
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationTest : DeviceTest() {
    private val shade = app.getSystemService(NotificationManager::class.java)!!

    /**
     * single() fails unless exactly one active notification has the id, so this also checks that
     * there are no duplicates.
     */
    private fun shown(id: Int) = shade.activeNotifications.single { it.id == id }.notification

    /**
     * The id the service last passed to startForeground, read through Robolectric's shadow. It
     * needs a running service, hence the !!.
     */
    private fun foregroundId() = shadowOf(host.service!!.get()).lastForegroundNotificationId

    @Test
    fun notificationLeadsFromSearchingToSuccess() {
        val pairing = AdbPairing.get(app, "notified")
        val paired = host.start { pairing.ensurePaired(notificationWorkflow()) }

        // A reply action only exists once the awaiting-code notification is up, so this waits past
        // the searching stage.
        host.pumpUntil { host.replyAction() != null }
        val awaiting = shown(foregroundId())
        assertEquals("Pairing service found on port ${device.pairingPort}", awaiting.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Enter code", "Open settings"), awaiting.actions.map { it.title.toString() })

        // Blank input is not submitted, and the status stays at AWAITING_CODE.
        host.typeCode("   ")
        assertEquals(AdbPairingStatus.AWAITING_CODE, pairing.status.value)
        host.typeCode(device.pairingCode)
        host.await(paired)

        val stages = listOf("Searching for Wireless debugging", "Enter the pairing code", "Code submitted", "Pairing", "Paired")
        assertEquals(stages, host.shown)
        // The final notification stays in the shade without the ongoing flag, so flags masked with
        // it give 0, and the service has stopped.
        assertEquals(0, shade.activeNotifications.single().notification.flags and Notification.FLAG_ONGOING_EVENT)
        assertNull(host.service)
    }

    @Test
    fun callerActionsCustomiseTheStages() {
        val config = NotificationFlowConfig(
            notificationId = 42,
            notificationChannelId = "lab",
            awaitingCodeAction = { update -> title = "Code for port ${update.port}"; actionButtonText = "Type it" },
            errorAction = { update -> title = "Failed: ${update.error}" },
        )
        val pairing = AdbPairing.get(app, "custom")
        val paired = host.start { pairing.ensurePaired(notificationWorkflow(config)) }

        host.pumpUntil { host.replyAction() != null }
        assertEquals("Type it", host.replyAction()!!.title)
        host.typeCode("12345")
        // 12345 is not the device's code, so the device refuses it and awaiting the job rethrows
        // AdbAuthenticationException.
        assertFailsWith<AdbAuthenticationException> { host.await(paired) }

        val stages = listOf("Searching for Wireless debugging", "Code for port ${device.pairingPort}", "Code submitted", "Pairing")
        assertEquals(stages, host.shown.take(4))
        // The error title built by errorAction carries the update's error text, here the device's
        // refusal.
        assertEquals("Failed: Rejected by device", host.shown.last())
        // notificationId 42 replaces the per-session id, so the notification can be looked up by
        // it on the custom channel.
        assertEquals("lab", shown(42).channelId)
    }

    @Test
    fun closingWhileAwaitingTheCodeRemovesTheNotification() {
        val pairing = AdbPairing.get(app, "closed")
        val paired = host.start { pairing.ensurePaired(notificationWorkflow()) }
        host.pumpUntil { host.replyAction() != null }

        // Closing while the code is awaited cancels the pairing job. The notification is removed
        // afterwards, hence the pump before checking the shade is empty.
        pairing.close()
        assertFailsWith<CancellationException> { host.await(paired) }
        host.pumpUntil { shade.activeNotifications.isEmpty() }
        assertEquals(AdbPairingStatus.IDLE, pairing.status.value)
        assertNull(host.service)
    }

    @Test
    fun concurrentSessionsHandTheForegroundOver() {
        val sessions = listOf("first", "second").map { id ->
            val pairing = AdbPairing.get(app, id)
            host.start { pairing.ensurePaired(notificationWorkflow()) }
        }
        // Both sessions must show their own notification with a reply action before either is
        // answered.
        host.pumpUntil { shade.activeNotifications.count { n -> host.replyAction(n.id) != null } == 2 }
        val foreground = foregroundId()

        host.typeCode(device.pairingCode, foreground)
        host.pumpUntil { sessions.any { it.isCompleted } }
        // Once the foreground session finishes, the foreground moves to the other session's
        // notification, which still offers its reply action.
        assertNotEquals(foreground, foregroundId())
        assertNotNull(host.replyAction(foregroundId()))

        host.typeCode(device.pairingCode, foregroundId())
        sessions.forEach { host.await(it) }
        // With both sessions done, the host holds no service.
        assertNull(host.service)
    }
}
