/*
 * Exercises sessions opened from a paired AdbPairing. It covers shell results with exit code,
 * output and error, and whether a session is alive after close or after the device goes away. It
 * also covers timeouts when opening, a pairing the device no longer trusts, unpair, and which
 * scope close cancels. awaitIdle waits up to five seconds for the status to become IDLE. The tests
 * call it after a failed openSession or after unpair, before expecting AdbNotPairedException.
 */
package com.ixveza.android.adbeesh

import com.ixveza.android.adbeesh.exceptions.AdbAuthenticationException
import com.ixveza.android.adbeesh.exceptions.AdbNotPairedException
import com.ixveza.android.adbeesh.exceptions.AdbTimeoutException
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingStatus
import com.ixveza.android.adbeesh.runtime.AdbShellResult
import java.util.concurrent.CancellationException
import kotlin.test.assertFailsWith
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.WirelessDebuggingDevice

class SessionTest : DeviceTest() {
    private suspend fun AdbPairing.awaitIdle() = withTimeout(5_000) { status.first { it == AdbPairingStatus.IDLE } }

    @Test
    fun shellRunsCommandsOnTheDevice() = runBlocking<Unit> {
        val pairing = paired("shell")
        pairing.openSession().use { session ->
            assertEquals(AdbShellResult(0, "hello\n", null), session.shell("echo hello"))
            val failing = session.shell("echo partial; echo broken >&2; exit 3")
            // Output and error come back separately, and exit code 3 is returned as given;
            // isSuccess is false for it.
            assertEquals(AdbShellResult(3, "partial\n", "broken\n"), failing)
            assertFalse(failing.isSuccess)
            assertTrue(session.isAlive())
            assertTrue(session.getKadb().supportsFeature("shell_v2"))
            session.close()
            assertFalse(session.isAlive())
        }

        val session = pairing.openSession()
        device.close()
        assertFalse(session.isAlive())
        // With the device closed, the open session reports not alive and a new open times out
        // after 1,500 ms, yet the status stays PAIRED.
        assertFailsWith<AdbTimeoutException> { pairing.openSession(1_500) }
        assertEquals(AdbPairingStatus.PAIRED, pairing.status.value)
    }

    @Test
    fun revokedPairingWipesTheIdentity() = runBlocking<Unit> {
        val pairing = paired("revoked")
        device.close()
        // A new device trusts no certificate, so the stored identity is rejected.
        device = WirelessDebuggingDevice()

        // The rejection throws AdbAuthenticationException. The identity is then wiped and the
        // status falls to IDLE, so the next open reports not paired.
        assertFailsWith<AdbAuthenticationException> { pairing.openSession() }
        pairing.awaitIdle()
        assertFailsWith<AdbNotPairedException> { pairing.openSession() }

        pairing.ensurePaired(workflow(provider { device.pairingCode }))
        // After pairing again with the new device's code, shell commands work once more.
        pairing.openSession().use { assertEquals("ok\n", it.shell("echo ok").output) }
    }

    @Test
    fun unpairDeletesTheIdentity() = runBlocking<Unit> {
        val pairing = paired("unpaired")
        pairing.unpair()
        pairing.awaitIdle()
        assertFailsWith<AdbNotPairedException> { pairing.openSession() }
    }

    @Test
    fun closeCancelsOnlyTheLibrarysOwnScope() = runBlocking<Unit> {
        val callerScope = CoroutineScope(Job())
        // close on a pairing built with the caller's scope leaves that scope active.
        AdbPairing.get(app, "injected", scope = callerScope).close()
        assertTrue(callerScope.isActive)

        val own = AdbPairing.get(app, "own")
        own.close()
        // After close, the library's own scope is cancelled, so ensurePaired throws
        // CancellationException before the provider runs.
        assertFailsWith<CancellationException> { own.ensurePaired(workflow(provider { fail("closed") })) }
    }
}
