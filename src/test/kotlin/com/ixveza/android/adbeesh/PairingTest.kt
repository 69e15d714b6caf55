/*
 * Checks AdbPairing against a WirelessDebuggingDevice, with code providers built from lambdas. It
 * covers the order of callbacks and statuses in a successful pairing, and the name and certificate
 * subject the device records. It also checks that a second get with the same id finds the pairing
 * and skips the workflow. Finally it covers how a wrong code, a cancelled code and an absent
 * device end. Each test runs in runBlocking, so ensurePaired suspends until pairing succeeds or
 * throws.
 */
package com.ixveza.android.adbeesh

import com.ixveza.android.adbeesh.config.AdbSessionConfig
import com.ixveza.android.adbeesh.exceptions.AdbAuthenticationException
import com.ixveza.android.adbeesh.exceptions.AdbException
import com.ixveza.android.adbeesh.exceptions.AdbTimeoutException
import com.ixveza.android.adbeesh.pairing.AdbPairing
import com.ixveza.android.adbeesh.pairing.AdbPairingCallback
import com.ixveza.android.adbeesh.pairing.AdbPairingStatus
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertFailsWith
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.asn1.x500.X500Name
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : DeviceTest() {
    @Test
    fun pairsThroughTheWorkflowAndKeepsTheIdentity() = runBlocking {
        val config = AdbSessionConfig.Builder().identityName("Tester").deviceName("Bench phone").build()
        val pairing = AdbPairing.get(app, "job1", config)
        val events = CopyOnWriteArrayList<String>()
        // Each event is stored together with the status at the moment its callback ran, which pins
        // down the status at every stage.
        val record = { event: String -> events += "$event ${pairing.status.value}" }
        val callback = object : AdbPairingCallback {
            override fun onPairingStarted(sessionId: String) { record("started") }
            override fun onPortFound(sessionId: String, port: Int) { record("port $port") }
            override fun onPairingHandshakeStarted(sessionId: String) { record("handshake") }
            override fun onPairingSuccess(sessionId: String) { record("success") }
        }
        assertEquals(AdbPairingStatus.IDLE, pairing.status.value)

        // The user takes a moment, so the port collector's first emission comes before the handshake.
        pairing.ensurePaired(workflow(provider { record("code"); delay(500); device.pairingCode }, callback))

        val port = device.pairingPort
        assertEquals(
            listOf("started DISCOVERING", "port $port AWAITING_CODE", "code AWAITING_CODE", "handshake PAIRING", "success PAIRED"),
            events.distinct(),
        )
        // deviceName from the config is the name the device records for this pairing.
        assertEquals(listOf("Bench phone"), device.pairedNames)
        // With only identityName set, the subject is built as CN=<identityName>, O=ADBeesh,
        // OU=<package name>; here that gives CN=Tester.
        assertEquals("CN=Tester,O=ADBeesh,OU=${app.packageName}", trustedSubject())

        // A new get with the same id reads the stored pairing. Its status reaches PAIRED
        // asynchronously, hence the wait of up to five seconds.
        val again = AdbPairing.get(app, "job1")
        withTimeout(5_000) { again.status.first { it == AdbPairingStatus.PAIRED } }
        // The provider fails the test if called, so this proves ensurePaired returns without
        // running the workflow once paired, and the device still has one pairing.
        again.ensurePaired(workflow(provider { fail("the workflow runs although paired") }))
        assertEquals(1, device.pairedNames.size)
    }

    @Test
    fun explicitCertificateSubjectIsUsedVerbatim() = runBlocking {
        // An explicit certificateSubject replaces the built subject. With no deviceName set, the
        // device records ADBeeshUser.
        val pairing = AdbPairing.get(app, "subject", AdbSessionConfig(certificateSubject = "CN=Lab,O=Bench"))
        pairing.ensurePaired(workflow(provider { device.pairingCode }))

        assertEquals("CN=Lab,O=Bench", trustedSubject())
        assertEquals(listOf("ADBeeshUser"), device.pairedNames)
    }

    /**
     * single() also checks that exactly one certificate is trusted. Its subject is rendered
     * through Bouncy Castle's X500Name so it can be compared as a string.
     */
    private fun trustedSubject() =
        X500Name.getInstance(device.trustedCertificates.single().subjectX500Principal.encoded).toString()

    @Test
    fun wrongCodeIsRefusedAndARetryPairs() = runBlocking {
        val pairing = AdbPairing.get(app, "retry")
        val errors = CopyOnWriteArrayList<String>()
        val callback = object : AdbPairingCallback {
            override fun onPairingError(sessionId: String, error: String) { errors += error }
        }

        // The device refuses 12345. ensurePaired throws, the status ends at ERROR, the error
        // callback fires and no certificate becomes trusted.
        assertFailsWith<AdbAuthenticationException> { pairing.ensurePaired(workflow(provider { "12345" }, callback)) }
        assertEquals(AdbPairingStatus.ERROR, pairing.status.value)
        assertTrue(errors.isNotEmpty())
        assertTrue(device.trustedCertificates.isEmpty())

        // The same AdbPairing can pair again after ERROR, leaving exactly one trusted certificate.
        pairing.ensurePaired(workflow(provider { device.pairingCode }))
        assertEquals(AdbPairingStatus.PAIRED, pairing.status.value)
        assertEquals(1, device.trustedCertificates.size)
    }

    @Test
    fun cancelledCodeAndMissingDeviceEndInError() = runBlocking {
        val cancelled = AdbPairing.get(app, "cancelled")
        // A null code from the provider counts as the user cancelling, which fails with an
        // AdbException carrying this message.
        val error = assertFailsWith<AdbException> { cancelled.ensurePaired(workflow(provider { null })) }
        assertEquals("Pairing cancelled by user", error.message)
        assertEquals(AdbPairingStatus.ERROR, cancelled.status.value)

        device.close()
        // With the device closed nothing answers. handshakeTimeoutMs of 1,500 ms bounds the wait,
        // and the provider must never be asked for a code.
        val lonely = AdbPairing.get(app, "lonely", AdbSessionConfig(handshakeTimeoutMs = 1_500))
        assertFailsWith<AdbTimeoutException> { lonely.ensurePaired(workflow(provider { fail("no device") })) }
        assertEquals(AdbPairingStatus.ERROR, lonely.status.value)
    }
}
