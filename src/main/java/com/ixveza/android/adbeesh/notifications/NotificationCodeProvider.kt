/*
 * Suspends until a pairing code arrives through the notification. provideCode posts the
 * AWAITING_CODE stage with a ResultReceiver and a result key. A bundle sent to that receiver
 * resumes the coroutine with the string stored under the key, or with null if the bundle or key is
 * missing. If the coroutine is cancelled, the session's notification is terminated.
 */
package com.ixveza.android.adbeesh.notifications

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.ixveza.android.adbeesh.internal.notifications.NotificationController
import com.ixveza.android.adbeesh.pairing.AdbPairingCodeProvider
import com.ixveza.android.adbeesh.pairing.PairingStage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A code provider that uses a system notification to collect the pairing code.
 */
public class NotificationCodeProvider(
    private val context: Context,
    private val config: NotificationFlowConfig = NotificationFlowConfig()
) : AdbPairingCodeProvider {

    override suspend fun provideCode(sessionId: String, port: Int): String? = suspendCancellableCoroutine { continuation ->
        val handler = Handler(Looper.getMainLooper())
        // The receiver is bound to a main-looper handler, so onReceiveResult runs on the main
        // thread.
        val resultReceiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                val code = resultData?.getString(RESULT_KEY)
                // Resuming a continuation twice throws, so a second result, or one that comes
                // after cancellation, is dropped here.
                if (continuation.isActive) {
                    continuation.resume(code)
                }
            }
        }

        // The receiver and RESULT_KEY are passed together; a sender that uses a different key
        // resumes the coroutine with null.
        NotificationController.update(context, sessionId, config, PairingStage.AWAITING_CODE, port, resultReceiver, RESULT_KEY)

        continuation.invokeOnCancellation {
            // No stage is passed here, unlike the success path in NotificationCallback.
            NotificationController.terminate(context, sessionId, config)
        }
    }

    private companion object {
        const val RESULT_KEY = "pairing_code"
    }
}
