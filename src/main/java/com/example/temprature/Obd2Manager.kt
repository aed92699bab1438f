package com.example.temprature

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class Obd2Manager(private val context: Context) {

    private var bluetoothSocket: BluetoothSocket? = null
    private val TAG = "Obd2Manager"

    suspend fun connect(device: BluetoothDevice) = withContext(Dispatchers.IO) {
        // The permission is only checked on API 31 and above.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            throw IOException("Bluetooth permission not granted")
        }

        var connected = false

        // --- 1. Dynamic UUID Discovery ---
        val uuids: Array<ParcelUuid>? = device.uuids
        if (uuids != null) {
            for (uuid in uuids) {
                try {
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid.uuid)
                    bluetoothSocket?.connect()
                    connected = true
                    break // Exit the loop if connection is successful
                } catch (e: IOException) {
                    // Closes the failed socket before the next UUID is tried.
                    bluetoothSocket?.close()
                }
            }
        }

        // --- 2. Standard SPP Fallback ---
        if (!connected) {
            try {
                val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid)
                bluetoothSocket?.connect()
                connected = true
            } catch (e: IOException) {
                bluetoothSocket?.close()
            }
        }

        // --- 3. Reflection Fallback (RFCOMM channel 1) ---
        if (!connected) {
            try {
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                bluetoothSocket = method.invoke(device, 1) as BluetoothSocket
                bluetoothSocket?.connect()
            } catch (e: Exception) {
                throw IOException("Could not establish a Bluetooth connection.")
            }
        }
        // Resets the adapter, then turns echo off so replies do not repeat the command.
        runCommand("ATZ")
        delay(100L)
        runCommand("ATE0") // Echo off
        delay(100L)
    }

    fun disconnect() {
        try {
            bluetoothSocket?.close()
        } catch (e: IOException) {
        }
    }

    // The temperature and voltage polls share the socket: one exchange at a time, or one poll
    // reads the other's reply along with its own.
    private val commandLock = Mutex()

    private suspend fun runCommand(command: String): String = commandLock.withLock {
        val outputStream = bluetoothSocket?.outputStream
        val inputStream = bluetoothSocket?.inputStream

        if (bluetoothSocket == null || !bluetoothSocket!!.isConnected) {
            return ""
        }

        return try {
            outputStream?.write("$command\r".toByteArray())
            outputStream?.flush()
            // A reply that arrives after this wait reads as empty, because the loop stops as soon
            // as no bytes are pending.
            delay(400)

            val fullResponse = StringBuilder()
            val buffer = ByteArray(1024)
            while (inputStream!!.available() > 0) {
                val bytesRead = inputStream.read(buffer)
                fullResponse.append(String(buffer, 0, bytesRead))
                // '>' is the adapter's prompt, which marks the end of a reply.
                if (fullResponse.endsWith('>')) break
                delay(50)
            }
            // Removes the prompt and line breaks. An empty string means not connected or no reply;
            // an IO error goes to the caller.
            fullResponse.toString().replace(Regex("[>\r\n]"), "").trim()
        } catch (e: IOException) {
            Log.e(TAG, "Error running command: $command", e)
            throw e
        }
    }

    /**
     * Never completes on its own. It polls until the collector is cancelled, or fails when the
     * connection does.
     */
    fun getEngineTemperature(): Flow<Float> = flow {
        runCommand("ATSP0") // Use 'ATSP0' for auto-detect
        delay(100)
        while (true) {
            val response = runCommand("0105")
            val cleanedResponse = response.filter { !it.isWhitespace() }
            // Splitting on the "4105" reply header skips any echo or noise before it, and the
            // first two hex digits after it are byte A.
            val parts = cleanedResponse.split("4105")
            if (parts.size > 1) {
                try {
                    val hexString = parts[1].take(2)
                    val tempA = Integer.parseInt(hexString, 16)
                    // Coolant temperature is byte A minus 40 °C, so "7B" gives 123 - 40 = 83 °C
                    // and "00" gives -40 °C.
                    val temperature = tempA - 40
                    emit(temperature.toFloat())
                } catch (e: Exception) { }
            }
            delay(1500)
        }
    }.flowOn(Dispatchers.IO)

    fun getBatteryVoltage(): Flow<String> = flow {
        while (true) {
            val response = runCommand("ATRV")

            // We add a safety check to make sure it's a valid response before emitting
            if (response.contains("V", ignoreCase = true) && !response.contains("?")) {
                emit(response.replace(" ", "")) // Clean up the response
            }

            delay(5000)
        }
    }.flowOn(Dispatchers.IO)


}
