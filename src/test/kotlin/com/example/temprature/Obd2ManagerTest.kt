package com.example.temprature

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Looper
import android.os.ParcelUuid
import com.example.temprature.stubs.Elm327StandIn
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class Obd2ManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = Obd2Manager(app)

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    @Test
    fun repliesThatAreNotReadingsAreSkipped() {
        // Each queue hands out its bad replies once, then the default answer: "41 05 7B" for 83
        // degrees (83 + 40 = 123 = 0x7B) and "12.6V".
        val replies = mapOf(
            "0105" to ArrayDeque(listOf("NO DATA", "41 05 ZZ")),
            "ATRV" to ArrayDeque(listOf("ATRV?", "12.6"))
        )
        val adapter = object : Elm327StandIn() {
            override fun reply(command: String) = replies[command]?.removeFirstOrNull() ?: super.reply(command)
        }
        adapter.listen()
        runBlocking {
            manager.connect(adapter.device)
            // Each first() must come only after the unusable replies that precede it.
            assertEquals(83f, manager.getEngineTemperature().first())
            assertEquals("12.6V", manager.getBatteryVoltage().first())
        }
    }

    /** An adapter that offers only the serial port profile. */
    @Implements(BluetoothDevice::class)
    class SerialPortOnly : ShadowBluetoothDevice() {
        /**
         * Records each UUID tried and the calling thread, and throws for every UUID except the
         * serial port one, so only the fallback can succeed.
         */
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
            tried += uuid
            threads += Thread.currentThread()
            if (uuid != Elm327StandIn.SPP) throw IOException("No service $uuid")
            return super.createRfcommSocketToServiceRecord(uuid)
        }

        /**
         * Shared across instances and tests in the same JVM, so the test clears both lists before
         * connecting.
         */
        companion object {
            val tried = mutableListOf<UUID>()
            val threads = mutableListOf<Thread>()
        }
    }

    @Test
    @Config(shadows = [SerialPortOnly::class])
    fun connectFallsBackFromTheDeviceUuidsToSerialPort() {
        val adapter = Elm327StandIn()
        // The device's only advertised service; it is not SPP, so the manager should try it first
        // and then fall back.
        val other = UUID.fromString("0000110a-0000-1000-8000-00805f9b34fb")
        shadowOf(adapter.device).setUuids(arrayOf(ParcelUuid(other)))
        adapter.listen()
        SerialPortOnly.tried.clear()
        SerialPortOnly.threads.clear()
        runBlocking { manager.connect(adapter.device) }
        // This order shows that the advertised UUIDs are tried before SPP.
        assertEquals(listOf(other, Elm327StandIn.SPP), SerialPortOnly.tried)
        // The blocking connects stay off the UI thread.
        assertFalse(Looper.getMainLooper().thread in SerialPortOnly.threads)
        assertEquals(listOf("ATZ", "ATE0"), adapter.commands)
    }
}
