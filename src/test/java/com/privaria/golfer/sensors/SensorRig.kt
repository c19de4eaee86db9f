package com.privaria.golfer.sensors

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.R
import com.privaria.golfer.services.OTASensorInteractionService
import com.privaria.golfer.services.SensorInteractionService
import com.privaria.golfer.standin.sensor.ImuSample
import com.privaria.golfer.standin.sensor.StandInRxBleClient
import com.privaria.golfer.standin.sensor.StandInSensor
import com.privaria.golfer.ui.calibration.CalibrationFragment
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.activity.splash.SplashActivity
import com.privaria.golfer.utils.view.SensorView
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The run the sensor jobs share: a signed-in user, Bluetooth and location on, two stand-in
 * sensors in range put in place as the app's RxBleClient, and the app's two sensor services
 * bound as the host would bind them.
 */
class SensorRig {
    val app = RuntimeEnvironment.getApplication()
    /** The wrist sensor (pin 1a2b) and the shoulder sensor (pin 3c4d). */
    val wrist = StandInSensor("C0:FF:EE:00:00:0A", byteArrayOf(0x1a, 0x00, 0x2b, 0x00, 0x00))
    val shoulder = StandInSensor("C0:FF:EE:00:00:0B", byteArrayOf(0x3c, 0x00, 0x4d, 0x00, 0x00))
    val client = StandInRxBleClient(listOf(wrist, shoulder))
    lateinit var activity: MainActivity
    private var time = 1_000_000

    fun start(): MainActivity {
        AuthServer.reset()
        FirebaseFirestore.reset()
        val uid = AuthServer.addUser("ann@example.com", "secret123", true, displayName = "Ann")
        FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("privacyOpt" to false))
        AuthServer.signIn("ann@example.com")
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bind(SensorInteractionService::class.java, Robolectric.buildService(SensorInteractionService::class.java).create().get().onBind(null))
        bind(OTASensorInteractionService::class.java,
            Robolectric.buildService(OTASensorInteractionService::class.java).create().get().onBind(Intent()))

        return openApp()
    }

    /** Opens the app from its launcher, as a user does, and waits for the sensor list. */
    fun openApp(): MainActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        waitUntil("the splash screen to open the main screen") { next = shadowOf(app).nextStartedActivity; next != null }
        val controller = Robolectric.buildActivity(MainActivity::class.java, next).create()
        // The sensors appear to the app through its shared client, which onCreate has just set.
        MainActivity.rxBleClient = client
        activity = controller.start().postCreate(null).resume().visible().get()
        waitUntil("the sensor list") { currentFragment() is com.privaria.golfer.ui.sensorList.SensorListFragment }
        return activity
    }

    private fun bind(service: Class<*>, binder: android.os.IBinder?) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, service), ComponentName(app, service), binder)
    }

    /**
     * Runs the main looper (its clock 50 ms a step) until [done] holds; after 20 s of app time it
     * gives the background threads up to 30 s more of real time, then fails.
     */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun currentFragment(): Fragment? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    fun cards(): List<SensorView> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerSensors) ?: return emptyList()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<SensorView>()
    }

    fun card(name: String): SensorView? = cards().firstOrNull { it.findViewById<android.widget.TextView>(R.id.tvSensorName).text == name }

    fun text(view: View, id: Int): String = view.findViewById<android.widget.TextView>(id).text.toString()

    /** Pairs both sensors from the empty list and waits until their pipes are open. */
    fun pairBoth() {
        activity.findViewById<View>(R.id.pairNewSensor).performClick()
        waitUntil("both sensors connected") { cards().count { it.currentStatus == SensorView.Status.CONNECTED } == 2 }
        idle(1600)
    }

    /** Picks [item] (a string id) in the three-dot menu of the card named [name]. */
    fun menu(name: String, item: Int) {
        card(name)!!.menuView.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /**
     * On the open calibration screen, holds the wrist (right hand) and shoulder sensors still until
     * the calibration ends. Its 5 s timer runs on [computation] and starts on a background thread
     * once both positions are found, so the clock moves only after the screen shows them, and
     * again on each step until the timer has fired.
     */
    fun calibrate(computation: TestScheduler) {
        idle()
        listOf(wrist, shoulder).forEach { it.sendStatus() }
        // Both stream at once, as worn sensors do.
        repeat(45) {
            wrist.sendSamples(still(14, 0.0, 0.643, 0.766))
            shoulder.sendSamples(still(14, 0.8, 0.0, 0.6))
        }
        waitUntil("both positions") {
            listOf(R.id.sens_first_position, R.id.sens_second_position)
                .map { activity.findViewById<android.widget.TextView>(it)?.text.toString() }.sorted() == listOf("shoulder", "wrist")
        }
        waitUntil("the calibration's end") {
            computation.advanceTimeBy(5, TimeUnit.SECONDS)
            currentFragment() !is CalibrationFragment || !activity.findViewById<View>(R.id.progress_bar).isVisible
        }
    }

    /** [n] samples of a still sensor whose accelerometer reads (ax, ay, az) in g. */
    fun still(n: Int, ax: Double, ay: Double, az: Double): List<ImuSample> = (0 until n).map {
        ImuSample(0, 0, 0, (ax * 2048).roundToInt(), (ay * 2048).roundToInt(), (az * 2048).roundToInt(), time + 24 * it)
    }.also { time += 24 * n }

    /** The made-up swing, timed after everything sent so far. */
    fun swing(): List<ImuSample> = SyntheticSwing.samples(time).also { time += 24 * SyntheticSwing.SAMPLES }
}
