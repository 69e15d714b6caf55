// Stand-in for a phone's adbd with Wireless debugging on: a device, which is not rebuilt. It speaks a
// small exchange of its own over TLS with the Kadb stand-in in stubs/kadb, not the ADB protocol.
package standin

import com.ixveza.android.adbeesh.internal.security.CertificateFactory
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Advertises a pairing port and a connect port over mDNS on loopback and shows a random 6-digit
 * pairing code. A client that proves the code on the pairing port becomes trusted; the connect port
 * serves trusted clients only and runs shell commands with `sh -c` on this machine. A new instance
 * trusts nobody.
 */
class WirelessDebuggingDevice : AutoCloseable {
    val pairingCode: String = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0')

    /** The names that paired clients sent, and the certificates the device trusts. */
    val pairedNames = CopyOnWriteArrayList<String>()
    val trustedCertificates = CopyOnWriteArrayList<X509Certificate>()

    private val tls = serverContext()
    private val pairingServer = listen(::pair)
    private val connectServer = listen(::serve)
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val mdns = JmDNS.create(InetAddress.getLoopbackAddress())

    val pairingPort: Int
        get() = pairingServer.localPort

    init {
        val name = "adb-standin-${pairingCode.hashCode().toString(16)}"
        mdns.registerService(ServiceInfo.create(PAIRING_TYPE, name, pairingServer.localPort, ""))
        mdns.registerService(ServiceInfo.create(CONNECT_TYPE, name, connectServer.localPort, ""))
        println("Wireless debugging stand-in: pairing code $pairingCode")
    }

    /** Withdraws both services and drops every connection. */
    override fun close() {
        pairingServer.close()
        connectServer.close()
        sockets.forEach { it.close() }
        mdns.close()
    }

    private fun listen(handle: (SSLSocket, DataInputStream, DataOutputStream) -> Unit): ServerSocket {
        val server = tls.serverSocketFactory.createServerSocket(0, 8, InetAddress.getLoopbackAddress()) as SSLServerSocket
        server.needClientAuth = true
        thread(isDaemon = true, name = "standin-accept") {
            while (!server.isClosed) {
                val socket = try { server.accept() as SSLSocket } catch (_: Exception) { break }
                sockets += socket
                thread(isDaemon = true, name = "standin-client") {
                    try {
                        socket.use { handle(it, DataInputStream(it.inputStream), DataOutputStream(it.outputStream)) }
                    } catch (_: Exception) {
                    } finally {
                        sockets -= socket
                    }
                }
            }
        }
        return server
    }

    /** Pairing: the client sends its name and an HMAC of its certificate keyed with the code. */
    private fun pair(socket: SSLSocket, input: DataInputStream, output: DataOutputStream) {
        val name = input.readUTF()
        val proof = ByteArray(32).also { input.readFully(it) }
        val certificate = socket.session.peerCertificates[0] as X509Certificate
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(pairingCode.toByteArray(), "HmacSHA256")) }
        val accepted = MessageDigest.isEqual(proof, mac.doFinal(certificate.encoded))
        if (accepted) {
            trustedCertificates += certificate
            pairedNames += name
        }
        output.writeBoolean(accepted)
        output.flush()
    }

    /** Connect: says whether it trusts the client, then answers requests until the client goes. */
    private fun serve(socket: SSLSocket, input: DataInputStream, output: DataOutputStream) {
        val trusted = socket.session.peerCertificates[0] in trustedCertificates
        output.writeBoolean(trusted)
        output.flush()
        while (trusted) {
            val request = try { input.readUTF() } catch (_: EOFException) { return }
            when {
                request == "features" -> output.writeUTF("shell_v2,cmd")
                request == "ping" -> output.writeUTF("pong")
                request.startsWith("shell:") -> shell(request.removePrefix("shell:"), output)
            }
            output.flush()
        }
    }

    private fun shell(command: String, output: DataOutputStream) {
        val process = ProcessBuilder("sh", "-c", command).start()
        process.outputStream.close()
        var stderr = ByteArray(0)
        val errorReader = thread { stderr = process.errorStream.readBytes() }
        val stdout = process.inputStream.readBytes()
        errorReader.join()
        output.writeInt(process.waitFor())
        for (bytes in listOf(stdout, stderr)) {
            output.writeInt(bytes.size)
            output.write(bytes)
        }
    }

    private companion object {
        const val PAIRING_TYPE = "_adb-tls-pairing._tcp.local."
        const val CONNECT_TYPE = "_adb-tls-connect._tcp.local."

        /** A self-signed device certificate, and client certificates accepted at the TLS level. */
        fun serverContext(): SSLContext {
            val identity = CertificateFactory.generateKeyPair("CN=adb-standin")
            val password = CharArray(0)
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setKeyEntry("device", identity.privateKey, password, arrayOf(identity.certificate))
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, password) }.keyManagers
            val anyClient = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            return SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(anyClient), null) }
        }
    }
}
