/*
 * Exposes an OBD2 link's engine temperature, battery voltage text and connection state as
 * StateFlows, plus one-off messages through a channel. The three lateinit managers must be
 * assigned before autoConnect or connectToDevice runs. A connect saves the device address, then
 * copies the manager's temperature and voltage flows into state. handleDisconnect resets every
 * value to its default and tears the link down.
 */
package com.example.temprature

import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val _temperature = MutableStateFlow(0f)
    val temperature: StateFlow<Float> = _temperature.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _batteryVoltage = MutableStateFlow("-- V")
    val batteryVoltage: StateFlow<String> = _batteryVoltage.asStateFlow()

    /**
     * Default rendezvous channel: each send suspends until a collector of events receives it.
     */
    private val _events = Channel<String>()
    val events: Flow<String> = _events.receiveAsFlow()

    /**
     * Parent of the connect attempt and both collectors, so one cancel stops all three.
     */
    private var dataCollectionJob: Job? = null

    // Managers initialized via lateinit and set from outside
    lateinit var bluetoothHelper: BluetoothHelper
    lateinit var deviceStorage: DeviceStorage
    lateinit var obd2Manager: Obd2Manager

    /**
     * Does nothing when no address is stored or the address maps to no device.
     */
    fun autoConnect() {
        viewModelScope.launch {
            val lastAddress = deviceStorage.getDeviceAddress()
            if (lastAddress != null) {
                val device = bluetoothHelper.getDeviceByAddress(lastAddress)
                if (device != null) {
                    _events.send("Connecting to last device...")
                    connectToDevice(device)
                }
            }
        }
    }

    fun connectToDevice(device: BluetoothDevice) {
        // Ignores repeat taps while an attempt is pending; a CONNECTED state still allows
        // reconnecting, which cancels the previous job first.
        if (_connectionState.value == ConnectionState.CONNECTING) return
        _connectionState.value = ConnectionState.CONNECTING

        dataCollectionJob?.cancel()
        dataCollectionJob = viewModelScope.launch {
            try {
                obd2Manager.connect(device)
                _connectionState.value = ConnectionState.CONNECTED
                deviceStorage.saveDeviceAddress(device.address)

                launch {
                    obd2Manager.getEngineTemperature()
                        .catch { Log.e("MainViewModel", "Temp collection error", it); handleDisconnect("Connection lost.") }
                        .collect { _temperature.value = it }
                }
                // A voltage error is only logged, while a temperature error drops the whole
                // connection.
                launch {
                    obd2Manager.getBatteryVoltage()
                        .catch { Log.e("MainViewModel", "Voltage collection error", it) }
                        .collect { _batteryVoltage.value = it }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Connection failed", e)
                handleDisconnect("Connection failed. Please select a device manually.")
            }
        }
    }

    private fun handleDisconnect(message: String?) {
        // Sent from a separate viewModelScope coroutine because send suspends and this method is
        // not suspending; that coroutine also outlives the cancel below.
        message?.let { viewModelScope.launch { _events.send(it) } }
        _connectionState.value = ConnectionState.DISCONNECTED
        _temperature.value = 0f
        _batteryVoltage.value = "-- V"
        obd2Manager.disconnect()
        dataCollectionJob?.cancel()
    }

    /**
     * A null message resets state without queuing an event.
     */
    override fun onCleared() {
        super.onCleared()
        handleDisconnect(null)
    }
}
