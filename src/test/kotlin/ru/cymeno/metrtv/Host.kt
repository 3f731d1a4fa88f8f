package ru.cymeno.metrtv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part that Robolectric lacks: WorkManager set up as its startup provider would,
 * and RadioService's binder handed to bindService, as the system does for a MediaController.
 */
object Host {
    lateinit var radio: RadioService

    fun app(): Application = RuntimeEnvironment.getApplication().also { app ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        radio = Robolectric.buildService(RadioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java),
            radio.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        app()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
