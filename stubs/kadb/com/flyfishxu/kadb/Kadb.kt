// Stand-in for the Kadb library (com.flyfishxu.kadb), which no registry here serves. It speaks a
// small exchange of its own over TLS with the stand-in device in stubs/standin, not the ADB protocol.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.exception.AdbPairAuthException
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** What a shell command left behind on the device. */
class AdbShellResponse(val exitCode: Int, val output: String, val errorOutput: String)

/** A connection to the device's connect port, opened with [KadbCert]'s identity on first use. */
class Kadb private constructor(private val host: String, private val port: Int) : AutoCloseable {
    private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream
    private var closed = false

    fun supportsFeature(feature: String): Boolean =
        feature in request("features") { it.readUTF() }.split(',')

    fun connectionCheck(): Boolean = try {
        request("ping") { it.readUTF() } == "pong"
    } catch (e: IOException) {
        false
    }

    fun shell(command: String): AdbShellResponse =
        request("shell:$command") { AdbShellResponse(it.readInt(), it.readText(), it.readText()) }

    @Synchronized
    override fun close() {
        closed = true
        socket?.close()
    }

    @Synchronized
    private fun <T> request(request: String, read: (DataInputStream) -> T): T {
        if (closed) throw IOException("Connection closed")
        if (socket == null) open()
        output.writeUTF(request)
        output.flush()
        return read(input)
    }

    private fun open() {
        val tls = KadbCert.openTls(host, port)
        socket = tls
        input = DataInputStream(tls.inputStream)
        output = DataOutputStream(tls.outputStream)
        if (!input.readBoolean()) throw AdbPairAuthException("The device does not trust this identity")
    }

    private fun DataInputStream.readText(): String = String(ByteArray(readInt()).also { readFully(it) })

    companion object {
        fun create(host: String, port: Int): Kadb = Kadb(host, port)

        /** Proves the pairing code to the device, which then trusts the imported identity. */
        fun pair(host: String, port: Int, pairingCode: String, name: String) {
            KadbCert.openTls(host, port).use { tls ->
                val certificate = KadbCert.certificate?.encoded ?: ByteArray(0)
                val proof = Mac.getInstance("HmacSHA256")
                    .apply { init(SecretKeySpec(pairingCode.toByteArray(), "HmacSHA256")) }
                    .doFinal(certificate)
                DataOutputStream(tls.outputStream).apply {
                    writeUTF(name)
                    write(proof)
                    flush()
                }
                if (!DataInputStream(tls.inputStream).readBoolean()) {
                    throw AdbPairAuthException("The device refused the pairing code")
                }
            }
        }
    }
}
