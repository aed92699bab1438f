/*
 * Looks up bonded Bluetooth devices through the system adapter, and returns an empty set rather
 * than failing when the device has no adapter.
 */
package com.example.temprature

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context

class BluetoothHelper(context: Context) {

    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter

    // Callers check BLUETOOTH_CONNECT first where Android asks for it.
    @SuppressLint("MissingPermission")
    fun getPairedDevices(): Set<BluetoothDevice> = adapter?.bondedDevices ?: emptySet()

    /**
     * Compares the exact address string, so a stored address finds a device only while it is still
     * bonded; otherwise returns null.
     */
    fun getDeviceByAddress(address: String): BluetoothDevice? = getPairedDevices().firstOrNull { it.address == address }
}
