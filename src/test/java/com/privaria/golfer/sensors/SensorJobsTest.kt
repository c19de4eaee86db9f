package com.privaria.golfer.sensors

import android.Manifest
import android.content.pm.PackageManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.R
import com.privaria.golfer.Shared
import com.privaria.golfer.data.models.TrainingUiModel
import com.privaria.golfer.standin.sensor.StandInRxBleClient
import com.privaria.golfer.services.OTASensorInteractionService
import com.privaria.golfer.standin.sensor.StandInSensor
import com.privaria.golfer.ui.MainActivity
import com.privaria.golfer.ui.calibration.CalibrationFragment
import com.privaria.golfer.ui.sensorList.ota.OTAFragment
import com.privaria.golfer.ui.sensorList.rename.RenameSensorFragment
import com.privaria.golfer.utils.BLEConsts
import com.privaria.golfer.utils.Constants
import com.privaria.golfer.utils.SharedStorage
import com.privaria.golfer.utils.view.CtrlEditText
import com.privaria.golfer.utils.view.SensorView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The sensor jobs J21-J27, from the main screen with two stand-in sensors in range. */
@RunWith(RobolectricTestRunner::class)
class SensorJobsTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards; the firmware files go here.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var rig: SensorRig
    /**
     * Only rig.calibrate advances this scheduler, so the calibration wait moves only when the test
     * says.
     */
    private val computation = TestScheduler()
    /**
     * Read once when the test object is built, before any test changes the property, so tearDown
     * can restore it or clear it when it was unset.
     */
    private val bucket = System.getProperty("storage.bucket")

    @Before
    fun setUp() {
        rig = SensorRig()
        rig.start()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        if (bucket == null) System.clearProperty("storage.bucket") else System.setProperty("storage.bucket", bucket)
        stopKoin()
    }

    /**
     * Resolved on every access and not cached, because each test restarts Koin and a kept instance
     * would belong to a stopped context.
     */
    private val storage get() = KoinContextHandler.get().get<SharedStorage>()

    @Test
    fun j21_pairsTwoSensorsAndReconnectsThemByTapping() {
        rig.pairBoth()
        // Names are sorted so the check holds whatever order the cards appear in.
        assertEquals(listOf("Sensor-1a2b", "Sensor-3c4d"), rig.cards().map { rig.text(it, R.id.tvSensorName) }.sorted())
        assertEquals(2, storage.savedSensorList.size)
        assertEquals(listOf(rig.wrist.macAddress, rig.shoulder.macAddress).sorted(), storage.autoConnectMacAddressList.sorted())
        // The default ack goes out once the pipes are set up.
        assertEquals(0x32, rig.wrist.writesTo(BLEConsts.AlbChar.ACK.uuid).first()[0].toInt())

        // Out of range: the card goes inactive; tapping it connects again.
        rig.wrist.dropLink()
        // After the link drops, the card has to reach INACTIVE before the tap means a reconnect
        // and not a no-op.
        rig.waitUntil("the wrist card inactive") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.INACTIVE }
        rig.card("Sensor-1a2b")!!.performClick()
        rig.waitUntil("the wrist sensor back") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.CONNECTED }
    }

    @Test
    fun j21_reconnectsTheSavedSensorsWhenTheAppOpens() {
        // Both saved sensors are dropped before the app is reopened, so any connection afterwards
        // comes from the reopening.
        rig.pairBoth()
        listOf(rig.wrist, rig.shoulder).forEach { it.dropLink() }
        rig.waitUntil("both cards inactive") { rig.cards().all { it.currentStatus == SensorView.Status.INACTIVE } }
        rig.openApp()
        rig.waitUntil("both sensors reconnected") { rig.wrist.isConnected && rig.shoulder.isConnected }
        rig.waitUntil("both cards connected") { rig.cards().count { it.currentStatus == SensorView.Status.CONNECTED } == 2 }
    }

    @Test
    fun j22_showsBatteryChargingFirmwareUpdateBadgeAndCalibratingAlert() {
        rig.pairBoth()
        // Firmware 1.2.9 must raise the update badge; the battery level sets the percentage text
        // checked below.
        rig.wrist.status.apply { batteryMv = 3800; firmwareMajor = 1; firmwareMinor = 2; firmwarePatch = 9; powerState = 6 }
        // The ack checked below carries this id low byte first, 7 then 1.
        rig.wrist.setNextPacketId(0x0107)
        rig.wrist.sendStatus()
        rig.waitUntil("the wrist status") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.UPDATE_FIRMWARE }
        val card = rig.card("Sensor-1a2b")!!
        assertEquals("70%", rig.text(card, R.id.tvBattery))
        assertEquals("Firmware 1.2.9", rig.text(card, R.id.tvFirmwareVersion))
        // The app acknowledges the status packet with its id.
        assertEquals(listOf<Byte>(50, 7, 1), rig.wrist.writesTo(BLEConsts.AlbChar.ACK.uuid).last().take(3))

        // With bleTxTicks at -1 the test expects the calibrating alert while the card stays
        // connected.
        rig.shoulder.status.apply { batteryMv = 4150; bleTxTicks = -1 }
        rig.shoulder.sendStatus()
        rig.waitUntil("the calibrating alert") { dialogShows(R.string.alert_sensor_is_calibrating_title) }
        assertEquals(SensorView.Status.CONNECTED, rig.card("Sensor-3c4d")!!.currentStatus)
        assertEquals("100%", rig.text(rig.card("Sensor-3c4d")!!, R.id.tvBattery))
        // Dismiss closes the alert.
        shownDialog(R.string.alert_sensor_is_calibrating_title)!!.findViewById<View>(R.id.btnAction).performClick()
        // Runs the looper so the dismissal takes effect before the dialog is looked for again.
        rig.idle()
        assertFalse(dialogShows(R.string.alert_sensor_is_calibrating_title))
    }

    @Test
    fun j23_restartsRecalibratesDisconnectsAndForgets() {
        rig.pairBoth()
        storage.userProfile = storage.userProfile.apply { debugEnabled = true }
        rig.menu("Sensor-1a2b", R.string.recalibrate)
        // Only the last write on the WRITE characteristic is compared, so each menu action is
        // checked right after it runs.
        assertArrayEquals(byteArrayOf(), rig.wrist.writesTo(BLEConsts.AlbChar.WRITE.uuid).last())

        rig.menu("Sensor-1a2b", R.string.restart_sensor)
        assertArrayEquals(byteArrayOf(0, 0), rig.wrist.writesTo(BLEConsts.AlbChar.WRITE.uuid).last())
        // A restart is expected to leave the sensor's card inactive without any unpair step.
        rig.waitUntil("the restarted sensor inactive") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.INACTIVE }

        rig.menu("Sensor-3c4d", R.string.disconnect_sensor)
        rig.waitUntil("the shoulder card inactive") { rig.card("Sensor-3c4d")?.currentStatus == SensorView.Status.INACTIVE }
        assertFalse(rig.shoulder.isConnected)
        // What the user did shows no connection-failed dialog.
        assertFalse(dialogShows(R.string.alert_connection_failed_title))

        // Forgetting removes the card, shows a toast and drops the sensor from the saved list,
        // leaving only the wrist.
        rig.menu("Sensor-3c4d", R.string.forget_device)
        rig.waitUntil("the shoulder card gone") { rig.card("Sensor-3c4d") == null }
        assertEquals(rig.app.getString(R.string.sensor_has_benn_forgotten), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(rig.wrist.macAddress), storage.savedSensorList.map { it.macAddress })
    }

    @Test
    fun j24_renamesASensor() {
        rig.pairBoth()
        rig.menu("Sensor-1a2b", R.string.rename_sensor)
        // The rename screen opens with the current name already filled in.
        rig.waitUntil("the rename screen") { rig.currentFragment() is RenameSensorFragment }
        val field = rig.activity.findViewById<CtrlEditText>(R.id.etSensorName)
        assertEquals("Sensor-1a2b", field.text)
        // A one-character name must set an error on the field and keep the rename screen open.
        field.text = "S"
        rig.activity.findViewById<View>(R.id.btnRenameSensor).performClick()
        assertNotNull(field.error)
        field.text = "Lead wrist"
        rig.activity.findViewById<View>(R.id.btnRenameSensor).performClick()
        rig.waitUntil("the renamed card") { rig.card("Lead wrist") != null }
        // The new name is stored per MAC address, not in place of the sensor's own name.
        assertEquals("Lead wrist", storage.sensorMapNames[rig.wrist.macAddress])
    }

    @Test
    fun j21_pairsOnceTheUserGrantsTheBluetoothPermissions() {
        val scan = Manifest.permission.BLUETOOTH_SCAN
        val connect = Manifest.permission.BLUETOOTH_CONNECT
        // Both Bluetooth permissions start denied, so pairing has to ask for them.
        shadowOf(rig.app).denyPermissions(scan, connect)
        rig.activity.findViewById<View>(R.id.pairNewSensor).performClick()
        // Each request the app makes is granted in its dialog; the pairing goes on from there.
        listOf(scan, connect).forEach { permission ->
            val request = shadowOf(rig.activity).lastRequestedPermission
            // The app asks for one permission at a time, scan first and then connect; each request
            // is granted and its result fed back to the activity by hand, as the dialog would.
            assertArrayEquals(arrayOf(permission), request.requestedPermissions)
            shadowOf(rig.app).grantPermissions(permission)
            rig.activity.onRequestPermissionsResult(request.requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rig.waitUntil("both sensors connected") { rig.cards().count { it.currentStatus == SensorView.Status.CONNECTED } == 2 }
    }

    @Test
    fun j21_pinBytesFrom0x80UpAreReadUnsigned() {
        // 0x9a and 0xbc are above 0x7f, so as Kotlin Bytes they are negative; the expected name
        // shows them as unsigned hex digits.
        val sensor = StandInSensor("C0:FF:EE:00:00:0C", byteArrayOf(0x9a.toByte(), 0x00, 0xbc.toByte(), 0x00, 0x00))
        // Replaces the BLE client so this single sensor is the only one in range.
        MainActivity.rxBleClient = StandInRxBleClient(listOf(sensor))
        rig.activity.findViewById<View>(R.id.pairNewSensor).performClick()
        rig.waitUntil("the sensor connected") { rig.cards().any { it.currentStatus == SensorView.Status.CONNECTED } }
        assertEquals(listOf("Sensor-9abc"), rig.cards().map { rig.text(it, R.id.tvSensorName) })
    }

    @Test
    fun j21_aClosedSensorListUnbindsItsServices() {
        // Counts the bindings already present, so the check holds however many the main screen
        // made.
        val bound = shadowOf(rig.app).boundServiceConnections.size
        rig.activity.navigate(R.id.toSensorList)
        // A second sensor list binds two more service connections; going back must release exactly
        // those two.
        rig.waitUntil("a second sensor list bound") { shadowOf(rig.app).boundServiceConnections.size == bound + 2 }
        rig.activity.onBackPressed()
        rig.waitUntil("its services unbound") { shadowOf(rig.app).boundServiceConnections.size == bound }
    }

    @Test
    fun j25_updatesFirmwareOverTheAirWithProgress() {
        // A non-constant pattern, so a reordered or shifted upload fails the byte-for-byte check.
        val image = ByteArray(1234) { (it * 7).toByte() }
        // The firmware file is looked up as firmware/rev2_<version>.bin under the bucket root.
        folder.newFolder("firmware").resolve("rev2_${Constants.firmwareVersion}.bin").writeBytes(image)
        System.setProperty("storage.bucket", folder.root.path)
        rig.pairBoth()
        rig.wrist.status.apply { firmwareMajor = 1; firmwareMinor = 2; firmwarePatch = 9 }
        rig.wrist.sendStatus()
        rig.waitUntil("the update badge") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.UPDATE_FIRMWARE }

        rig.menu("Sensor-1a2b", R.string.update_firmware)
        rig.waitUntil("the OTA screen") { rig.currentFragment() is OTAFragment }
        // Starting the update sends exactly one write to the REBOOT characteristic.
        assertArrayEquals(byteArrayOf(1, 7, 1), rig.wrist.writesTo(BLEConsts.AlbChar.REBOOT.uuid).single())
        // The bar follows the progress: the spacer beside it narrows as the percentage grows.
        val spacerAt = mutableMapOf<String, Int>()
        rig.waitUntil("the upload") {
            rig.activity.findViewById<View>(R.id.otaProgressCard)?.let { card ->
                spacerAt[rig.text(rig.activity.window.decorView, R.id.tvOtaProgress)] = card.findViewById<View>(R.id.spacer).width
            }
            rig.currentFragment() !is OTAFragment
        }
        // getValue throws if either label was never seen; the map is printed in the failure
        // message.
        assertTrue("$spacerAt", spacerAt.getValue("0%") > spacerAt.getValue("40%"))
        assertArrayEquals(image, rig.wrist.otaImage.toByteArray())
        // Two base-address writes are expected, in this order.
        assertEquals(listOf(2, 7), rig.wrist.writesTo(BLEConsts.OTAChar.BASEADDRESS.uuid).map { it[0].toInt() })

        // Back in the app with the new image, the sensor reconnects by itself.
        rig.waitUntil("the reconnect") { rig.wrist.isConnected }
        // Waits 1.6 s, past the 1.5 s the app takes to open its pipes after connecting, so the
        // status packet can be read.
        rig.idle(1600)
        rig.wrist.sendStatus()
        // With 1.3.0 reported the badge clears and the card shows connected.
        rig.waitUntil("the new firmware") { rig.card("Sensor-1a2b")?.let { rig.text(it, R.id.tvFirmwareVersion) } == "Firmware 1.3.0" }
        assertEquals(SensorView.Status.CONNECTED, rig.card("Sensor-1a2b")!!.currentStatus)
    }

    @Test
    fun j25_cancellingTheUpdateRestartsTheSensor() {
        // A 20,000-byte image is large enough that the cancel lands mid-upload, which the size
        // check below confirms.
        folder.newFolder("firmware").resolve("rev2_${Constants.firmwareVersion}.bin").writeBytes(ByteArray(20_000))
        System.setProperty("storage.bucket", folder.root.path)
        rig.pairBoth()
        rig.wrist.status.firmwarePatch = 9
        rig.wrist.sendStatus()
        rig.waitUntil("the update badge") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.UPDATE_FIRMWARE }
        rig.menu("Sensor-1a2b", R.string.update_firmware)
        rig.waitUntil("the OTA screen") { rig.currentFragment() is OTAFragment }
        rig.activity.findViewById<View>(R.id.btnCancelOta).performClick()
        rig.waitUntil("the cancelled dialog") { dialogShows(R.string.alert_update_cancelled_title) }
        assertEquals(7, rig.wrist.writesTo(BLEConsts.OTAChar.BASEADDRESS.uuid).last()[0].toInt())
        assertTrue(rig.wrist.otaImage.size() < 20_000)
    }

    @Test
    fun j25_updateWithoutFirmwareFileFails() {
        // The bucket points at an empty folder, so there is no firmware file; the update must fail
        // before anything is sent to REBOOT.
        System.setProperty("storage.bucket", folder.root.path)
        rig.pairBoth()
        rig.wrist.status.firmwarePatch = 9
        rig.wrist.sendStatus()
        rig.waitUntil("the update badge") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.UPDATE_FIRMWARE }
        rig.menu("Sensor-1a2b", R.string.update_firmware)
        rig.waitUntil("the failure dialog") { dialogShows(R.string.alert_update_failed_title) }
        assertTrue(rig.wrist.writesTo(BLEConsts.AlbChar.REBOOT.uuid).isEmpty())
    }

    @Test
    fun j21_aSensorLostRightAfterConnectingGoesInactive() {
        rig.activity.findViewById<View>(R.id.pairNewSensor).performClick()
        rig.waitUntil("both sensors connected") { rig.cards().count { it.currentStatus == SensorView.Status.CONNECTED } == 2 }
        // Out of range before the app opens its pipes (1.5 s after connecting).
        rig.wrist.dropLink()
        // Idles past the 1.5 s pipe setup so the lost link is noticed at that step.
        rig.idle(1600)
        rig.waitUntil("the wrist card inactive") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.INACTIVE }
        assertEquals(SensorView.Status.CONNECTED, rig.card("Sensor-3c4d")!!.currentStatus)
    }

    /** The actions the OTA service broadcasts from now on, with their sensor. */
    private fun otaBroadcasts(): MutableList<Pair<String?, String?>> = mutableListOf<Pair<String?, String?>>().also { seen ->
        rig.app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                seen += intent.action to intent.getStringExtra(OTASensorInteractionService.keyForMacAddress)
            }
        }, OTASensorInteractionService.intentFilter)
    }

    /** Pairs both sensors, shows the wrist's update badge and picks Update Firmware (without running the looper). */
    private fun startUpdate(image: ByteArray): java.io.File {
        val file = folder.newFolder("firmware").resolve("rev2_${Constants.firmwareVersion}.bin").apply { writeBytes(image) }
        System.setProperty("storage.bucket", folder.root.path)
        rig.pairBoth()
        rig.wrist.status.firmwarePatch = 9
        rig.wrist.sendStatus()
        rig.waitUntil("the update badge") { rig.card("Sensor-1a2b")?.currentStatus == SensorView.Status.UPDATE_FIRMWARE }
        // Opens the card's menu and calls the click listener directly with the update item, so no
        // looper pass runs before the caller acts; menu items here are keyed by their string ids.
        rig.card("Sensor-1a2b")!!.menuView.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.string.update_firmware))
        // The file is returned so a caller can delete it right after the update starts.
        return file
    }

    @Test
    fun j25_firmwareGoneAfterTheRebootIsReportedAsFailed() {
        val seen = otaBroadcasts()
        // The sensor list has read the file; the network is gone before the sensor's loader asks for it.
        startUpdate(ByteArray(1234)).delete()
        rig.waitUntil("the failure") { seen.contains(OTASensorInteractionService.Action.GATT_CONNECTION_STATE_FAILED.action to rig.wrist.macAddress) }
        // The reboot went out once, but no raw data reached the sensor.
        assertEquals(1, rig.wrist.writesTo(BLEConsts.AlbChar.REBOOT.uuid).size)
        assertTrue(rig.wrist.writesTo(BLEConsts.OTAChar.RAWDATA.uuid).isEmpty())
    }

    @Test
    fun j25_aLinkLostDuringTheUploadStartsItAfreshWhenTheSensorIsBack() {
        val seen = otaBroadcasts()
        val image = ByteArray(2000) { (it * 3).toByte() }
        startUpdate(image)
        rig.waitUntil("the OTA screen") { rig.currentFragment() is OTAFragment }
        // The link drops mid-upload; the sensor, still in its loader, advertises again.
        rig.wrist.dropLink()
        rig.waitUntil("the upload done") { seen.any { it.first == OTASensorInteractionService.Action.OTA_COMPLETE.action } }
        // Waits 4 s longer to catch a second OTA_COMPLETE.
        rig.idle(4000)
        assertEquals(1, seen.count { it.first == OTASensorInteractionService.Action.OTA_COMPLETE.action })
        // Only the tail is compared, because partial data from the first attempt precedes the
        // fresh upload in otaImage.
        assertArrayEquals(image, rig.wrist.otaImage.toByteArray().takeLast(image.size).toByteArray())
    }

    /** Opens calibration for [nextId] and calibrates the worn sensors. */
    private fun calibrate(nextId: Int, model: TrainingUiModel? = null) {
        // The calibration's 5 s wait runs on a clock the test moves.
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        rig.pairBoth()
        // The next destination and the optional model go to the calibration screen as arguments.
        rig.activity.navController.navigate(R.id.calibrateFragment, CalibrationFragment.buildArgs(nextId, model))
        rig.waitUntil("the calibration screen") { rig.currentFragment() is CalibrationFragment }
        rig.calibrate(computation)
    }

    @Test
    fun j26_calibratesPositionsAndHandedness() {
        // The rig calibrates once the screen shows the shoulder and wrist positions.
        calibrate(R.id.swingSetupFragment)
        rig.waitUntil("the next screen") { rig.activity.navController.currentDestination?.id == R.id.swingSetupFragment }
        // The chosen handedness is passed on to the next screen as an argument and also kept in
        // Shared.calibrateData.
        assertEquals("right", rig.currentFragment()!!.requireArguments().getString(CalibrationFragment.handednessKey))
        assertEquals(Constants.Handedness.RIGHT, Shared.calibrateData.handedness)
    }

    @Test
    fun j26_aModelForTheOtherHandStopsCalibration() {
        // A left-handed model against the rig's right-handed calibration has to show the mismatch
        // text.
        val model = TrainingUiModel("Draw", false, false, "Draw", "Normal", "na", 10, "Driver")
            .apply { handedness = Constants.Handedness.LEFT }
        calibrate(R.id.swingModelFragment, model)
        rig.idle()
        assertEquals(rig.app.getString(R.string.calibration_handedness_mismatch), rig.text(rig.activity.window.decorView, R.id.tvEmptyText))
        // A second later the app must still be on the calibration screen, not on the next screen.
        rig.idle(1000)
        assertTrue(rig.currentFragment() is CalibrationFragment)
    }

    @Test
    fun j27_turnsSwingsIntoTempoPathFaceAndFeedback() {
        // The validator (TensorFlow Lite) cannot run here: switch it off where the parser reads it
        // (Shared lives as long as the JVM, so its storage may be an earlier test's).
        storage.isValidatorEnabled = false
        (Shared.swingParser.javaClass.getDeclaredField("sharedStorage").apply { isAccessible = true }
            .get(Shared.swingParser) as SharedStorage).isValidatorEnabled = false
        calibrate(R.id.swingSetupFragment)
        rig.waitUntil("calibration done") { rig.activity.navController.currentDestination?.id == R.id.swingSetupFragment }

        val found = mutableListOf<Map<String, Any?>>()
        val feedback = mutableListOf<Map<String, Any>>()
        // Emissions may arrive off the test thread, so each list is appended under its own lock.
        val subscriptions = listOf(
            PublisherOwn.didFindSwing.subscribe { synchronized(found) { found.add(HashMap(it as Map<String, Any?>)) } },
            PublisherOwn.didSendFeedback.subscribe { synchronized(feedback) { feedback.add(it) } }
        )
        // An earlier training session aimed at a landing zone, then left: its goal must not stay.
        PublisherOwn.didShowTrainingScreen.onNext(mapOf("goal_landing_zone" to "Left"))
        // The sleeps let the subscribers handle each event in turn: the earlier training goal, the
        // clear, then the analyzer goals.
        Thread.sleep(300)
        PublisherOwn.didClearSwingParser.onNext(Any())
        Thread.sleep(300)
        // The swing analyzer's goals (as the catalog sends them), then the feedback screen.
        PublisherOwn.didShowSwingAnalyzer.onNext(mapOf(
            "back_swing_lower" to 0.7, "back_swing_upper" to 0.9, "down_swing_lower" to 0.2, "down_swing_upper" to 0.3,
            "ratio_lower" to 2.5, "ratio_upper" to 3.5, "club_path_lower" to -35.0, "club_path_upper" to -25.0,
            "clubface_mean" to 45.0, "goal_flight" to "Straight", "goal_flight_modifier" to "Normal",
            "goal_landing_zone" to "na", "club" to "Driver", "id" to "model1"
        ))
        PublisherOwn.didShowFeedbackScreen.onNext("model1")
        Thread.sleep(300)

        // Sends one synthetic swing at a time and waits for its detection, so each swing is
        // counted before the next arrives.
        repeat(3) { k ->
            rig.wrist.sendSamples(rig.swing())
            rig.waitUntil("swing ${k + 1}") { synchronized(found) { found.size } == k + 1 }
        }
        // Unsubscribes before the checks, so no further emissions reach the lists.
        subscriptions.forEach { it.dispose() }

        val swing = found.first()
        // Tempo is back-swing time divided by down-swing time, checked within 0.05; the path angle
        // within 1.5 degrees.
        assertEquals(SyntheticSwing.backSwingSeconds / SyntheticSwing.downSwingSeconds, swing["tempo"] as Double, 0.05)
        assertEquals(SyntheticSwing.clubPathDegrees, swing["club_path_angle"] as Double, 1.5)
        assertEquals("right", Shared.calibrateData.handedness.rawValue)
        val first = feedback.first()
        assertEquals(Constants.goodClubpathFeedback, first["clubPath"])
        assertEquals(Constants.closedClubfaceFeedback, first["clubface"])
        assertTrue((first["ratio"] as SwingProcessor.RatioResult).good)

        // The first swings of a feedback session reach the store once three are buffered.
        rig.waitUntil("three swings stored") { firestorePaths().size == 3 }
        val sessions = firestorePaths()
        val stored = FirebaseFirestore.getInstance().document(sessions.first()).get().result!!.data!!
        assertEquals(Constants.StatsKeys.pathGood.rawValue, stored[Constants.SwingFeedbackKeys.clubPathFeedback.rawValue])
        assertEquals(Constants.StatsKeys.faceClosed.rawValue, stored[Constants.SwingFeedbackKeys.clubFaceFeedback.rawValue])
        // "na" comes from the analyzer goals, which shows the cleared training goal "Left" did not
        // carry over.
        assertEquals("na", stored["goal_landing_zone"])
    }

    /**
     * Reads every task's result right away, which needs each get() to be complete when it returns;
     * it builds the full path of each swing document in each session.
     */
    private fun firestorePaths(): List<String> {
        val uid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        val sessions = FirebaseFirestore.getInstance().collection("users/$uid/sessions").get().result!!.documents
        return sessions.flatMap { s ->
            FirebaseFirestore.getInstance().collection("users/$uid/sessions/${s.id}/swings").get().result!!.documents.map { "users/$uid/sessions/${s.id}/swings/${it.id}" }
        }
    }

    /**
     * Only dialogs still showing count, matched by the title's text anywhere in their view tree.
     */
    private fun shownDialog(title: Int) = ShadowDialog.getShownDialogs().firstOrNull {
        it.isShowing && viewTexts(it.window!!.decorView).contains(rig.app.getString(title))
    }

    private fun dialogShows(title: Int): Boolean = shownDialog(title) != null

    /**
     * TextView subclasses such as buttons give their own text, view groups give their children's
     * texts in child order, and other views give nothing.
     */
    private fun viewTexts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
