// Stand-in for the part of Android that runs AdbPairingService and for the user at the notification
// shade: Robolectric records the intents that start a service but never delivers them. The example
// and tests run one on the main thread.
package standin

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.ixveza.android.adbeesh.pairing.AdbPairingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServiceHost(private val app: Application, private val onShown: (title: String, text: String) -> Unit = { _, _ -> }) {
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val titles = mutableMapOf<Int, String>()

    /** The running service, or null when none runs. */
    var service: ServiceController<AdbPairingService>? = null
        private set

    /** Every notification title, in the order shown. */
    val shown = mutableListOf<String>()

    /** Starts [block] off the main thread; [await] then serves it. */
    fun <T> start(block: suspend CoroutineScope.() -> T): Deferred<T> = CoroutineScope(Dispatchers.IO).async(block = block)

    fun <T> await(job: Deferred<T>): T {
        pumpUntil { job.isCompleted }
        return runBlocking { job.await() }
    }

    fun <T> run(block: suspend CoroutineScope.() -> T): T = await(start(block))

    /** Delivers started services and idles the main looper until [condition] holds. */
    fun pumpUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; shown so far: $shown" }
            pump()
            Thread.sleep(20)
        }
        pump()
    }

    fun pump() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedService
            if (intent != null) {
                val controller = service ?: Robolectric.buildService(AdbPairingService::class.java).create()
                service = controller
                controller.get().onStartCommand(intent, 0, 0)
                if (shadowOf(controller.get()).isStoppedBySelf) {
                    controller.destroy()
                    service = null
                }
            }
            for (active in notifications.activeNotifications) {
                val extras = active.notification.extras
                val title = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                if (titles.put(active.id, title) != title) {
                    shown += title
                    onShown(title, extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                }
            }
        } while (intent != null)
    }

    /** The reply action of a shown notification (of notification [id], where given). */
    fun replyAction(id: Int? = null) = notifications.activeNotifications.asSequence()
        .filter { id == null || it.id == id }
        .flatMap { it.notification.actions.orEmpty().asSequence() }
        .firstOrNull { it.remoteInputs != null }

    /** Types [code] into a notification's reply box, as the user does, and sends it. */
    fun typeCode(code: String, id: Int? = null) {
        pumpUntil { replyAction(id) != null }
        val action = replyAction(id)!!
        val typed = Intent()
        val results = Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, code) }
        RemoteInput.addResultsToIntent(action.remoteInputs, typed, results)
        action.actionIntent.send(app, 0, typed)
        pump()
    }
}
