/*
 * Runs the app's main screen: it injects its dependencies, wires push notifications and
 * program-reminder broadcasts to reminder dialogs, applies the user's theme, and starts the main
 * view model. The order in onCreate matters: injection comes first because every lateinit field
 * and the view model's factory are read later in the same method. One listener is subscribed under
 * two package keys, and each notification it receives shows a system notification and then a
 * reminder on the main thread. The reminder receiver is registered in onCreate and unregistered in
 * onDestroy, when the push client is also closed.
 */
package com.welbera.androidiptv.app.main

import app.bridge.Bootstrapper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import base.BaseActivity
import com.welbera.androidiptv.app.IPTVApplication
import com.welbera.androidiptv.databinding.ActivityMainBinding
import app.common.NotificationService
import common.ScreenModeListener
import app.providers.ViewModelFactory
import dialogs.ReminderDialog
import app.main.MainViewModel
import models.NotificationData
import utils.showNotification
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {

    private val binding by lazy {
        ActivityMainBinding.inflate(getLayoutInflater())
    }

    lateinit var bootstrapper: Bootstrapper
    lateinit var viewModelFactory: ViewModelFactory

    private val viewModel: MainViewModel by viewModels { viewModelFactory }

    lateinit var pushNotificationService: NotificationService

    /**
     * showReminder is posted through runOnUiThread, so it runs on the main thread whichever thread
     * delivers the callback.
     */
    private val notificationListener: (NotificationData) -> Unit = { notification ->
        showNotification(notification.message)
        runOnUiThread {
            showReminder(this, notification)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as IPTVApplication).appComponent.inject(this)
        super.onCreate(savedInstanceState)

        // The same listener is subscribed under a fixed package name and under this app's own
        // package name.
        pushNotificationService.subscribe("com.qdeluxe.app", notificationListener)
        pushNotificationService.subscribe(packageName, notificationListener)
        bootstrapper.bootstrap()
        setContentView(binding.root)

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's
        // "<packageName>.reminder" intents reach the dialog code.
        ContextCompat.registerReceiver(
            this,
            reminderReceiver,
            IntentFilter("$packageName.reminder"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        settings.userConfig.observe(this) {
            // The theme is applied only for a non-null config whose timestamp is above a fixed
            // cutoff; a null theme is skipped.
            if (it != null && it.timestamp > 1671343019) {
                val result = it.theme
                result?.let { theme ->
                    applyTheme(theme, null)
                }
            }
        }

        viewModel.startObserving()
    }

    /** Keeps the screen on while a screen is resumed; registered from start to stop. */
    private val screenModeListener = ScreenModeListener()

    override fun onStart() {
        super.onStart()
        supportFragmentManager.registerFragmentLifecycleCallbacks(screenModeListener, false)
    }

    override fun onStop() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(screenModeListener)
        super.onStop()
    }

    override fun onDestroy() {
        unregisterReceiver(reminderReceiver)
        pushNotificationService.client.close()
        super.onDestroy()
    }

    /**
     * Turns a reminder intent into a ReminderDialog; absent int or long extras default to -1,
     * which then fails the validity check.
     */
    private val reminderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val id = intent.getIntExtra("id", -1)
                val title = intent.getStringExtra("title")
                val channelId = intent.getIntExtra("channelId", -1)
                val channelTitle = intent.getStringExtra("channelTitle")
                val startTimeStamp = intent.getLongExtra("start", -1)
                var status = "playing"
                var timeLeft = 0L
                // timeLeft stays 0 for start times now or in the past, so those programs are
                // reported as "playing".
                if (startTimeStamp - System.currentTimeMillis() > 0) {
                    timeLeft = startTimeStamp - System.currentTimeMillis()
                }
                // toMinutes truncates: 90,000 ms ahead gives 1 ("about to start in 1 minutes"),
                // while 59,000 ms gives 0 and keeps "playing".
                val minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft)
                if (minutes > 0) {
                    status = "about to start in $minutes minutes"
                }
                // id, channelId and start must be positive and the title non-blank, otherwise no
                // dialog is shown.
                if (id > 0 && !title.isNullOrBlank() && channelId > 0 && startTimeStamp > 0) {
                    ReminderDialog().apply {
                        manager = this@MainActivity.supportFragmentManager
                        this.title = "Program Reminder"
                        message = "$title is $status. Watch it on $channelTitle."
                        positiveText = "Go to $channelTitle"
                        positiveAction = { ReminderActions.open(this@MainActivity, channelId) }
                        negativeText = "Dismiss"
                        negativeAction = ReminderActions.dismiss
                        show(manager ?: throw IllegalStateException("No FragmentManager Provided"), null)
                    }
                }
            }
        }
    }
}
