package ru.cymeno.metrtv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.time.Duration
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part that Robolectric lacks: WorkManager set up as its startup provider would,
 * and RadioService's binder handed to bindService, as the system does for a MediaController.
 */
object Host {
    private var service: ServiceController<RadioService>? = null
    val radio: RadioService get() = service!!.get()

    fun app(): Application = RuntimeEnvironment.getApplication().also { app ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Creates RadioService and hands its binder to whoever binds to it. */
    fun bindRadio(): RadioService {
        val app = RuntimeEnvironment.getApplication()
        service = service ?: Robolectric.buildService(RadioService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java),
            radio.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        return radio
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        app(); bindRadio()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /** The session's player, as a controller connected to RadioService sees it. */
    fun player(): Player {
        if (radio.sessions.isEmpty()) {
            val app = RuntimeEnvironment.getApplication()
            val f = MediaController.Builder(app, SessionToken(app, ComponentName(app, RadioService::class.java))).buildAsync()
            until { f.isDone }
        }
        return radio.sessions.single().player
    }

    /** Ends the test's RadioService, whose session id must not outlive the test. */
    fun stop() { service?.destroy(); service = null }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the clock in steps of 10 ms until [done] holds: the player's own thread waits on it,
     * and its loads run in real time.
     */
    fun until(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5)
        }
    }
}
