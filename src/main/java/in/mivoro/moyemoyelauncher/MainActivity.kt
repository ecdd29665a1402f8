/*
 * Connects a Flutter UI to Android launcher features through one event channel and one method
 * channel, both on the engine's binary messenger. onCreate asks Flutter for a transparent
 * background, then configureFlutterEngine creates the package monitor and both channels. Package
 * events go from PackageChangeMonitor into the four callbacks here, and each callback writes a
 * prefixed string to the sink that was registered in onListen. Method calls are matched by name
 * and answered through their result, mostly by helper objects created new for each call.
 * onNewIntent uses the method channel, so configureFlutterEngine has to have run before it.
 */
package `in`.mivoro.moyemoyelauncher

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import app.device.AlarmHelper
import app.device.AppManager
import app.device.PackageChangeMonitor
import app.device.PackageEventCallback
import app.device.UsageHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity(),
    PackageEventCallback {

    /**
     * The Dart side has to use exactly this name for its MethodChannel, or its calls reach no
     * handler here.
     */
    private val methodChannelName = "nox_moye_channel"
    private val eventChannelName = "nox_moye_event_channel"
    /**
     * Created in configureFlutterEngine. It is nullable, so onCancel or onDestroy running before
     * that call does nothing instead of throwing.
     */
    private var eventHandler: PackageChangeMonitor? = null
    private var eventChannel: EventChannel? = null
    /**
     * lateinit, so reading it before configureFlutterEngine has assigned it, for example in
     * onNewIntent, throws UninitializedPropertyAccessException.
     */
    private lateinit var methodChannel: MethodChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        // This tells Flutter to use a transparent background by default
        this.intent.putExtra("background_mode", FlutterActivityLaunchConfigs.BackgroundMode.transparent.toString())
        // The extra has to be on the intent before super.onCreate runs, because FlutterActivity
        // reads its launch settings from the intent during onCreate.
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        eventHandler = PackageChangeMonitor(this)
        eventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            eventChannelName
        )
        eventChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Monitoring starts only when Dart subscribes to the stream and a sink exists. A
                // null sink registers nothing.
                if (events != null) {
                    eventHandler?.register(this@MainActivity, events)
                }
            }

            override fun onCancel(arguments: Any?) {
                // Dart cancelling its subscription stops monitoring. onDestroy also unregisters,
                // in case no cancel arrives.
                eventHandler?.unregister(this@MainActivity)
            }
        })

        val activity = this
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getLauncherPackages" -> {
                    // Each branch builds a new AppManager, passing this activity for both
                    // arguments, so no AppManager state carries over between calls.
                    result.success(AppManager(activity, activity).getHomeAppPackages())
                }

                "isAppInstalled" -> {
                    // A missing packageName becomes the empty string and is passed on unchanged.
                    // The same fallback applies in the branches below.
                    val packageName = call.argument<String>("packageName") ?: ""
                    result.success(AppManager(activity, activity).isPackageInstalled(packageName))
                }

                "uninstallApp" -> {
                    val packageName = call.argument<String>("packageName") ?: ""
                    result.success(AppManager(activity, activity).uninstallApp(packageName))
                }

                "getSingleApp" -> {
                    val packageName = call.argument<String>("packageName") ?: ""
                    val useOldIcons = call.argument<Boolean>("useOldIcons") ?: false
                    result.success(AppManager(activity, activity).getAppInfo(packageName, useOldIcons))
                }

                "launchApp" -> {
                    val packageName = call.argument<String>("packageName") ?: ""
                    result.success(AppManager(activity, activity).launchApp(packageName))
                }

                "launchAppSettings" -> {
                    val packageName = call.argument<String>("packageName") ?: ""
                    result.success(AppManager(activity, activity).openAppSettings(packageName))
                }

                "getInstalledApps" -> {
                    val useOldIcons = call.argument<Boolean>("useOldIcons") ?: false
                    // The app list is built on Dispatchers.IO, off the main thread, and the reply
                    // is sent from Dispatchers.Main, because Flutter channel replies have to be
                    // made on the platform thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val appList = AppManager(activity, activity).getLauncherApps(useOldIcons)
                        launch(Dispatchers.Main) {
                            result.success(appList)
                        }
                    }
                }

                "getUsageMap" -> {
                    // If Dart sends no timestamp, the device's current time in milliseconds is
                    // used.
                    val currentUtcTs = call.argument<Long>("currentUtcTs") ?: System.currentTimeMillis()
                    // The query runs on the main dispatcher. Any exception it throws goes back to
                    // Dart as an error with code USAGE_STATS_ERROR rather than as a value.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            val usageListMap = UsageHelper().queryRecentEvents(activity, currentUtcTs)
                            result.success(usageListMap)
                        } catch (e: Exception) {
                            result.error("USAGE_STATS_ERROR", e.message, null)
                        }
                    }
                }

                "getUsageMapBetweenTime" -> {
                    // When neither bound is given, both fall back to the current time, so the
                    // queried window is close to empty.
                    val startTs = call.argument<Long>("startTs") ?: System.currentTimeMillis()
                    val endTs = call.argument<Long>("endTs") ?: System.currentTimeMillis()
                    result.success(UsageHelper().queryUsageEvents(activity, startTs, endTs))
                }

                "gotoUsageAccessSettings" -> {
                    // Only opens a settings screen, so the reply is always true and says nothing
                    // about whether access was granted.
                    UsageHelper().openUsageAccessSettings(activity)
                    result.success(true)
                }

                "checkIfHasUsageAccess" -> {
                    result.success(UsageHelper().hasUsageAccess(activity))
                }

                "createAlarm" -> {
                    // Missing arguments default to 00:00 with an empty title. Note that the Dart
                    // key is "skipUi", and it defaults to true when absent.
                    val hour = call.argument<Int>("hour") ?: 0
                    val minutes = call.argument<Int>("minutes") ?: 0
                    val title = call.argument<String>("title") ?: ""
                    val skipUI = call.argument<Boolean>("skipUi") ?: true
                    AlarmHelper(activity, activity).setAlarm(hour, minutes, title, skipUI)
                    result.success(true)
                }

                "getNextAlarm" -> {
                    result.success(AlarmHelper(activity, activity).getNextAlarm())
                }

                "isDefaultLauncher" -> {
                    result.success(isDefaultLauncher())
                }

                "makeDefaultLauncher" -> {
                    // startActivity returns before the user picks anything in home settings, so
                    // the value sent back is the default-launcher state from before the choice.
                    result.success(makeDefaultLauncher())
                }

                "restartApp" -> {
                    // No reply is sent, because restartApp ends the process.
                    restartApp()
                }

                "setWallpaper" -> {
                    val imagePath = call.argument<String>("imagePath") ?: ""
                    result.success(setWallpaper(imagePath))
                }

                "isStatusBarVisible" -> {
                    result.success(isStatusBarVisible())
                }

                "isNavigationBarVisible" -> {
                    result.success(isNavigationBarVisible())
                }

                "expandStatusBar" -> {
                    expandStatusBar(activity)
                    result.success(true)
                }

                "setOptimalRefreshRate" -> {
                    setOptimalRefreshRate(activity)
                    result.success(true)
                }

                "hasContactsPermission" -> {
                    result.success(ContactsHelper.hasContactsPermission(activity))
                }

                else -> {
                    // Any method name not listed above is reported to Dart as not implemented.
                    result.notImplemented()
                }
            }
        }
    }


    /**
     * Resolves which activity handles the HOME intent using MATCH_DEFAULT_ONLY, then compares that
     * activity's package with this app's hard-coded package id.
     */
    private fun isDefaultLauncher(): Boolean {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val packageName = resolveInfo?.activityInfo?.packageName
        // If nothing resolves, "unknown" is logged and the comparison below returns false.
        Log.d("Default Launcher", packageName ?: "unknown")
        return packageName == "in.mivoro.moyemoyelauncher"
    }

    private fun isStatusBarVisible(): Boolean {
        // From API 30 the window insets answer directly. They are null while the decor view is not
        // attached, and that case is reported as not visible.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = window.decorView.rootWindowInsets
            windowInsets?.isVisible(WindowInsets.Type.statusBars()) ?: false
        } else {
            // On older versions the status bar counts as visible whenever the FULLSCREEN flag is
            // clear.
            @Suppress("DEPRECATION")
            (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
        }
    }

    private fun isNavigationBarVisible(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsets = window.decorView.rootWindowInsets
            windowInsets?.isVisible(WindowInsets.Type.navigationBars()) ?: false
        } else {
            // On older versions the navigation bar counts as visible whenever the HIDE_NAVIGATION
            // flag is clear.
            @Suppress("DEPRECATION")
            (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        }
    }

    private fun makeDefaultLauncher(): Boolean {
        val intent = Intent(Settings.ACTION_HOME_SETTINGS)
        startActivity(intent)
        return isDefaultLauncher()
    }

    private fun restartApp() {
        // Builds a restart intent from the app's own launch component, which starts a fresh task
        // for that activity.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        context.startActivity(Intent.makeRestartActivityTask(launchIntent!!.component))
        // Exiting the runtime with status 0 ends this process, so the restarted activity comes up
        // in a new process with a new Flutter engine.
        Runtime.getRuntime().exit(0)
    }

    private fun setWallpaper(imagePath: String): Boolean {
        return try {
            // Any exception, such as an unreadable file (no bitmap decoded), makes this return
            // false instead of failing the call.
            WallpaperManager.getInstance(this).setBitmap(BitmapFactory.decodeFile(imagePath)!!)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onPackageAdded(
        packageName: String,
        events: EventChannel.EventSink
    ) {
        // All four package events share one stream, and only the text prefix ("installed:",
        // "changed:", "uninstalled:" or "updated:") tells them apart.
        events.success("installed: $packageName")
    }

    override fun onPackageChanged(
        packageName: String,
        events: EventChannel.EventSink
    ) {
        events.success("changed: $packageName")
    }

    override fun onPackageRemoved(
        packageName: String,
        events: EventChannel.EventSink
    ) {
        events.success("uninstalled: $packageName")
    }

    override fun onPackageReplaced(
        packageName: String,
        events: EventChannel.EventSink
    ) {
        events.success("updated: $packageName")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops the monitor from calling back into an activity that has been
        // destroyed. The null-safe call makes this a no-op if configureFlutterEngine never ran.
        eventHandler?.unregister(this)
    }

    fun expandStatusBar(context: Context) {
        try {
            // Uses reflection to call expandNotificationsPanel on the "statusbar" system service.
            // Any failure along the way is only printed, and the caller still replies true.
            val statusBarService = context.getSystemService("statusbar")
            val statusbarManager = Class.forName("android.app.StatusBarManager")
            val expand = statusbarManager.getMethod("expandNotificationsPanel")
            expand.invoke(statusBarService)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setOptimalRefreshRate(activity: Activity) {
        try {
            // From API 30 the display comes from the activity. Before that it comes from the
            // window manager's default display.
            val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.display
            } else {
                @Suppress("DEPRECATION")
                (activity.getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
            }

            if (display == null) return

            // Example: the current mode is 1080x2400 at 60 Hz and the supported modes are
            // 1080x2400@60, 1080x2400@120 and 720x1600@90. The filter below drops 720x1600, and
            // maxByOrNull then picks the 120 Hz mode.
            val currentMode = display.mode
            val supportedModes = display.supportedModes

            // Highest refresh rate among modes at least as large as the current resolution
            val bestMode = supportedModes
                .filter { it.physicalWidth >= currentMode.physicalWidth && it.physicalHeight >= currentMode.physicalHeight }
                .maxByOrNull { it.refreshRate }

            // When no mode passes the filter, the window attributes are left unchanged.
            bestMode?.let {
                val layoutParams = activity.window.attributes
                layoutParams.preferredDisplayModeId = it.modeId
                // Assigning the attributes back to the window is what applies the preferred mode.
                // Changing the copy alone has no effect.
                activity.window.attributes = layoutParams
            }
        } catch (e: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that later reads of the activity's intent return this new intent instead of
        // the one the activity was created with.
        setIntent(intent)
        // Notify Flutter
        methodChannel.invokeMethod("onNewIntent", "")
    }
}
