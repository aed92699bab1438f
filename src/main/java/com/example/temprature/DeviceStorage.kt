package com.example.temprature

import android.content.Context

/** Keeps the address of the last adapter that connected, for autoConnect at the next start. */
class DeviceStorage(context: Context) {

    private val preferences = context.getSharedPreferences("device_storage", Context.MODE_PRIVATE)

    fun getDeviceAddress(): String? = preferences.getString(KEY_ADDRESS, null)

    fun saveDeviceAddress(address: String) {
        preferences.edit().putString(KEY_ADDRESS, address).apply()
    }

    private companion object {
        const val KEY_ADDRESS = "device_address"
    }
}
