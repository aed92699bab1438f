/*
 * Stand-in for the ELM327 OBD2 adapter (a device, not rebuilt): a bonded Bluetooth device under
 * Robolectric that answers, on the Robolectric socket that the app opens to it, the commands that
 * Obd2Manager sends, each reply ending with the prompt '>'. The coolant temperature and the
 * battery voltage are settings; every reading on screen is computed by the app from them.
 */
package com.example.temprature.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

open class Elm327StandIn(name: String = "OBDII", address: String = "00:1D:A5:68:98:8B") {

    @Volatile var coolantTemperature = 83
    @Volatile var batteryVoltage = 12.6

    /** The commands received, in order. */
    val commands: MutableList<String> = CopyOnWriteArrayList()

    val device: BluetoothDevice

    @Volatile private var dropped = false

    init {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /**
     * Takes the app's next connection on a fresh socket (Robolectric hands one shared socket to
     * every connect), or refuses it by closing that socket first. Needs BLUETOOTH_CONNECT.
     */
    fun listen(refuse: Boolean = false) {
        ShadowBluetoothDevice.reset()
        dropped = false
        val socket = device.createRfcommSocketToServiceRecord(SPP)
        if (refuse) socket.close() else thread(isDaemon = true) { serve(socket) }
    }

    /** Goes out of range: the app's next command on the open connection fails. */
    fun drop() {
        dropped = true
        shadowOf(device.createRfcommSocketToServiceRecord(SPP)).outputStreamSink.close()
    }

    protected open fun reply(command: String): String = when (command) {
        "ATZ" -> "ELM327 v1.5"
        "ATE0", "ATSP0" -> "OK"
        "0105" -> "41 05 %02X".format(coolantTemperature + 40)
        "ATRV" -> String.format(Locale.US, "%.1fV", batteryVoltage)
        else -> "?"
    }

    private fun serve(socket: BluetoothSocket) {
        val fromApp = shadowOf(socket).outputStreamSink
        val toApp = shadowOf(socket).inputStreamFeeder
        val command = StringBuilder()
        while (true) {
            // A pipe read fails while the thread that last wrote to it has ended; the app writes
            // again from another.
            val c = try { fromApp.read() } catch (e: IOException) { if (dropped) return; Thread.sleep(50); continue }
            if (c < 0) return
            if (c != '\r'.code) {
                command.append(c.toChar())
                continue
            }
            val received = command.toString().trim()
            command.clear()
            commands += received
            try {
                toApp.write("${reply(received)}\r\r>".toByteArray())
                toApp.flush()
            } catch (e: IOException) {
            }
        }
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
