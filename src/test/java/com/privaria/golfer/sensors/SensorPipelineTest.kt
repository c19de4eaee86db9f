/*
 * Feeds synthetic sensor packets through AlbaPeripheral unpacking, the per-position packet and
 * swing buffers, SwingScanner and SwingProcessor. The tests then check swing timing, club path and
 * face, status decoding, gap filling, goal bounds and the orientation filters. windowOf keeps the
 * live parse order: each packet is unpacked, tagged as wrist and added to the packet buffer. Until
 * a peak turns up, the whole wrist buffer is rescanned; after that, each packet goes straight into
 * the swing window. Tests that need a SwingProcessor take DataRepository from the current Koin
 * context, and tearDown stops Koin so every test begins with a fresh one.
 */
package com.privaria.golfer.sensors

import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.FirebaseFirestore
import com.privaria.golfer.PublisherOwn
import com.privaria.golfer.repository.DataRepository
import com.privaria.golfer.standin.sensor.AlbaPackets
import com.privaria.golfer.standin.sensor.SensorStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The sensor packets through AlbaPeripheral, the packet and swing buffers and SwingProcessor. */
@RunWith(RobolectricTestRunner::class)
class SensorPipelineTest {
    private val wrist = DataPacket.Position.WRIST

    @After
    fun tearDown() = stopKoin()

    /**
     * blockingGet on a Maybe returns null when it completes empty, so the !! fails the test for
     * any packet that does not decode.
     */
    private fun unpack(peripheral: AlbaPeripheral, bytes: ByteArray): AlbaPeripheral.UnPackResult =
        peripheral.unpackMaybe(bytes).blockingGet()!!

    /** Feeds the packets as SwingParser does and returns the wrist swing window. */
    private fun windowOf(packets: List<ByteArray>): SwingBuffer {
        val peripheral = AlbaPeripheral("C0:FF:EE:00:00:01")
        val packetBuffers = PacketBufferDictionary()
        val swingBuffers = SwingBufferDictionary()
        val scanner = SwingScanner()
        var peak: DataPacket? = null
        for (bytes in packets) {
            val packet = unpack(peripheral, bytes).dataPacket!!
            packet.position = wrist
            swingBuffers.addNewBuffer(wrist)
            packetBuffers.integrateNewPacket(packet)
            // The scan sees the whole packet buffer so far; once it returns a peak, the window is
            // built from the buffered packets around it, and every later packet is placed into
            // that window instead of being rescanned.
            if (peak == null) {
                peak = scanner.scanForSwingPattern(packetBuffers.getBufferByPosition(wrist)!!)
                peak?.let { swingBuffers.constructSwingBufferFromPeakPacket(it, packetBuffers) }
            } else {
                swingBuffers.emplacePotentialSwingDataPacket(packet)
            }
        }
        // The impact sample 1015 lies in chunk 1015 / 14 = 72, so with ids starting at 1000 the
        // peak packet is 1072.
        assertEquals(1072, peak!!.packetSequence)
        return swingBuffers.getBuffer(wrist)!!
    }

    private fun swingMap(window: SwingBuffer): HashMap<String, Any> {
        // Flattens the readings of every packet in window order into the per-axis column lists
        // processSwing takes; a null reading field fails on !!.
        val readings = window.buffer.flatMap { (it as DataPacket).swingReadings }
        return hashMapOf(
            "ax" to readings.map { it.ax!! }, "ay" to readings.map { it.ay!! }, "az" to readings.map { it.az!! },
            "gx" to readings.map { it.gx!! }, "gy" to readings.map { it.gy!! }, "gz" to readings.map { it.gz!! },
            "imu_timestamps" to readings.map { it.imuTime!! }
        )
    }

    private fun processor() = SwingProcessor(KoinContextHandler.get().get<DataRepository>())

    @Test
    fun imuStreamGivesTempoClubPathAndClubFace() {
        val window = windowOf(SyntheticSwing.packets())
        assertTrue(window.isMissingNoPackets())
        // 108 packets of 14 readings give 1512, the whole synthetic swing with nothing dropped.
        assertEquals(108 * 14, window.buffer.sumOf { (it as DataPacket).swingReadings.size })

        val result = processor().processSwing(swingMap(window))!!
        // Expected backswing is (905 - 576) * 24 * 1e-4 = 0.7896 s, downswing (1015 - 905) * 24 *
        // 1e-4 = 0.264 s, so the ratio is about 2.99 and the path atan(-0.3 / 0.5) is about -30.96
        // degrees.
        assertEquals(SyntheticSwing.backSwingSeconds, result.tempo.backSwing!!, 0.01)
        assertEquals(SyntheticSwing.downSwingSeconds, result.tempo.downSwing!!, 0.005)
        assertEquals(SyntheticSwing.backSwingSeconds / SyntheticSwing.downSwingSeconds, result.tempo.ratio!!, 0.05)
        assertEquals(SyntheticSwing.clubPathDegrees, result.clubPathAngle!!, 1.5)
        assertEquals(SyntheticSwing.rollDegrees, result.clubFace, 6.0)
    }

    @Test
    fun statusPacketGivesBatteryFirmwareAndAck() {
        val peripheral = AlbaPeripheral("C0:FF:EE:00:00:02")
        val status = SensorStatus(batteryMv = 3800, firmwareMajor = 1, firmwareMinor = 2, firmwarePatch = 9,
            powerState = 6, bytesInBuffer = 42, bleTxTicks = -1)
        val result = unpack(peripheral, AlbaPackets.statusPacket(0x0107, status))
        val info = result.deviceInfo!!
        assertEquals(2, result.type)
        assertEquals(70, info.batteryLevel)
        assertEquals("1.2.9", info.firmwareVersion)
        assertEquals(6, info.powerState)
        assertEquals(42, info.bytesInBuffer)
        assertEquals(-1, info.bleTxTicks)
        // Bytes 7 and 1 are the low and high bytes of the status id 0x0107.
        assertEquals(listOf<Byte>(50, 7, 1), result.ackArray.take(3))
    }

    @Test
    fun shortPacketsAndQuietOrShortSwingsGiveNothing() {
        val peripheral = AlbaPeripheral("C0:FF:EE:00:00:03")
        // Too short to unpack: the Maybe neither emits nor completes.
        peripheral.unpackMaybe(ByteArray(229)).test().assertNoValues().assertNotComplete()

        val buffer = PacketBuffer()
        // Quiet samples carry no impact spike, so the scanner finds no peak in the full buffer.
        SyntheticSwing.packets(SyntheticSwing.samples(quiet = true)).forEach {
            buffer.addPacketToBuffer(unpack(peripheral, it).dataPacket!!)
        }
        assertNull(SwingScanner().scanForSwingPattern(buffer))

        // Keeping the first 1000 readings of each column cuts the swing before the impact at 1015,
        // so processSwing returns null.
        val short = swingMap(windowOf(SyntheticSwing.packets())).mapValues { (it.value as List<*>).take(1000) }
        assertNull(processor().processSwing(HashMap(short)))
    }

    @Test
    fun modelGoalsKeepTheLowerRatioBoundBelowTheUpper() {
        AuthServer.reset()
        FirebaseFirestore.reset()
        val uid = AuthServer.addUser("ann@example.com", "secret123", true)
        AuthServer.signIn("ann@example.com")
        val repository = KoinContextHandler.get().get<DataRepository>()
        repository.updateModelId("m1")
        val model = FirebaseFirestore.getInstance().document("users/$uid/models/m1")
        // calculateSwingGoals writes its bounds into this document, found through the model id m1
        // set on the repository.
        model.set(mapOf("in_progress" to true))
        // Back swing is 0.3 * ratio over a 0.3 s down swing, so each swing's back / down equals
        // its listed ratio.
        val swings = listOf(2.6, 2.9, 3.0, 3.1, 3.4).mapIndexed { k, ratio ->
            mapOf<String, Any>("tempo" to ratio, "back_swing" to 0.3 * ratio, "down_swing" to 0.3,
                "club_path_angle" to -30.0 + k, "clubface_gx_angle" to 10.0 + k)
        }
        SwingProcessor(repository).calculateSwingGoals(ArrayList(swings), "Driver", "Straight", "Normal", "na")
        val stored = model.get().result!!.data!!
        // 2.6 and 3.4 lie outside mean +- 1.5 IQR.
        assertEquals(2.9, stored["ratio_lower"] as Double, 1e-9)
        assertEquals(3.1, stored["ratio_upper"] as Double, 1e-9)
    }

    @Test
    fun missingPacketsAreSynthesizedAlongTheSwing() {
        // Drops packets 90 to 93 (56 readings), all after the peak packet 72, so the peak is still
        // found at 1072.
        val packets = SyntheticSwing.packets().filterIndexed { k, _ -> k !in 90..93 }
        val window = windowOf(packets)
        assertTrue(window.isMissingPackets())
        // Filling the four missing packets brings the window back to 108 * 14 = 1512 readings, and
        // each step stays in 20..30 ticks around the 24-tick spacing.
        window.synthesizeSwingData()
        val readings = window.buffer.flatMap { (it as DataPacket).swingReadings }
        assertEquals(1512, readings.size)
        assertTrue(readings.zipWithNext().all { (a, b) -> b.imuTime!! - a.imuTime!! in 20..30 })
        // The resampled swing keeps its shape: the gyro still peaks at about 22000 counts.
        assertEquals(22000.0, readings.maxOf { it.gz!! }.toDouble(), 300.0)
    }

    @Test
    fun impactStaysOnTheSwingWithOneCountOfGyroNoise() {
        val swing = swingMap(windowOf(SyntheticSwing.packets()))
        // Adds 1 to every odd-indexed gz value, an alternating one-count noise; impact must stay
        // within 2 samples of 1015.
        swing["gz"] = (swing["gz"] as List<*>).mapIndexed { k, gz -> (gz as Int) + k % 2 }
        val result = processor().processSwing(swing)!!
        assertEquals(SyntheticSwing.IMPACT.toDouble(), result.tempo.impactIndex!!.toDouble(), 2.0)
        assertEquals(SyntheticSwing.downSwingSeconds, result.tempo.downSwing!!, 0.005)
    }

    @Test
    fun orientationFiltersCorrectGyroBiasAndSkipABadQuaternion() {
        // A gyro bias of 0.1 rad/s about x with the sensor at rest: the integral term takes it out.
        val mahony = Mahony(kp = 1.0, ki = 1.0)
        repeat(8000) { mahony.update(arrayListOf(0.1, 0.0, 0.0), arrayListOf(0.0, 0.0, 1.0)) }
        assertEquals(0.0, mahony.e.last()[0], 0.005)

        // A five-value orientation makes the quaternion product fail: the sample is dropped.
        val ahrs = AHRS(arrayListOf(1.0, 0.0, 0.0, 0.0, 0.0))
        ahrs.updateIMU(arrayListOf(0.1, 0.0, 0.0), arrayListOf(0.0, 0.0, 1.0))
        assertEquals(listOf(1.0, 0.0, 0.0, 0.0), ahrs.quaternion)
    }

    @Test
    fun clubPathBoundsDropTheOutlierAndClubFaceAngleTurnsTheRightWay() {
        val bounds = SwingClubPath().calculateClubPathBounds(arrayListOf(-30.0, -29.0, -28.0, -27.0, -26.0, 10.0), 2, 5)
        // The outlier 10.0 is dropped and the rest come back in descending order.
        assertEquals(listOf(-26.0, -27.0, -28.0, -29.0, -30.0), bounds.reducedClubPathArray)
        assertTrue(bounds.clubPathUpper < 0.0)
        // From pointing left to pointing up is a quarter turn clockwise; from right to up, anticlockwise.
        assertEquals(-90.0, SwingClubFace().getAngle(doubleArrayOf(-1.0, 0.0), doubleArrayOf(0.0, 1.0)), 1e-9)
        assertEquals(90.0, SwingClubFace().getAngle(doubleArrayOf(1.0, 0.0), doubleArrayOf(0.0, 1.0)), 1e-9)
    }

    @Test
    fun aDownloadedModelSetsTheIdealTempo() {
        // Work scheduled on Schedulers.io() runs at once on the calling thread, so the feedback is
        // emitted before processSwing returns; finally restores the default schedulers for later
        // tests.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            val processor = processor()
            processor.setSwingGoals(0.7, 0.9, 0.2, 0.3, 2.5, 3.5, -25.0, -35.0, 45.0)
            // These downloaded bounds replace the goals set just before: the ideal back swing is
            // the midpoint (1.0 + 1.2) / 2 = 1.1, the down swing (0.3 + 0.5) / 2 = 0.4, and the
            // ideal ratio 1.1 / 0.4 = 2.75.
            PublisherOwn.modelDownloadDidSucceed.onNext(mapOf("backSwingLower" to 1.0, "backSwingUpper" to 1.2,
                "downSwingLower" to 0.3, "downSwingUpper" to 0.5, "ratioLower" to 2.0, "ratioUpper" to 3.0))
            val feedback = mutableListOf<Map<String, Any>>()
            // Subscribed before the swing is processed so the emission is caught; single() then
            // requires exactly one feedback map.
            val sub = PublisherOwn.didSendFeedback.subscribe { feedback.add(it) }
            processor.processSwing(swingMap(windowOf(SyntheticSwing.packets())))!!
            sub.dispose()
            assertEquals(1.1, (feedback.single()["detailedBackSwingFeedback"] as Map<*, *>)["ideal"] as Double, 1e-9)
            assertEquals(1.1 / 0.4, (feedback.single()["ratio"] as SwingProcessor.RatioResult).idealRatio, 1e-9)
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
