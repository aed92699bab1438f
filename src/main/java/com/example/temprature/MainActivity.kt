/*
 * Runs the app's screen. The activity builds a view model that holds the Bluetooth helper, device
 * storage and OBD2 manager. On Android 12 and later it asks for the Bluetooth connect permission,
 * starts an automatic connection on a fresh launch, and draws Compose UI from the view model's
 * temperature, connection-state and battery-voltage flows. MainScreen keeps dialog visibility in
 * its own state and passes a device picked in PairedDevicesDialog up to the view model's
 * connectToDevice. Messages from the view model's events flow appear as toasts.
 */
package com.example.temprature

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.temprature.ui.theme.TempératureTheme

class MainActivity : ComponentActivity() {

    // The managers are made with the view model, so a rotation keeps the running connection and
    // onCleared disconnects the manager that connected.
    private val viewModel: MainViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The initializer runs on the first access to viewModel, so all three fields are
                // set before autoConnect or any other call can reach them. They are built from the
                // Application rather than the activity because the view model outlives each
                // activity instance across rotations.
                MainViewModel().apply {
                    bluetoothHelper = BluetoothHelper(application)
                    deviceStorage = DeviceStorage(application)
                    obd2Manager = Obd2Manager(application)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older devices skip the
        // request. requestPermissions returns at once and the user answers later, so the lines
        // below run without waiting for that answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
        // Only at the app's start, not again after a rotation.
        if (savedInstanceState == null) viewModel.autoConnect()
        setContent {
            // Keyed on Unit, the collection starts once when the content is first composed and is
            // not restarted on recomposition. It is cancelled with the composition, so each
            // recreated activity collects events again and shows toasts with its own context.
            LaunchedEffect(Unit) {
                viewModel.events.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show() }
            }
            // The no-argument collectAsState works on a StateFlow and starts from its current
            // value. Each new value recomposes MainScreen with the fresh reading.
            val temperature by viewModel.temperature.collectAsState()
            val connectionState by viewModel.connectionState.collectAsState()
            val batteryVoltage by viewModel.batteryVoltage.collectAsState()
            TempératureTheme {
                MainScreen(
                    temperature = temperature,
                    connectionState = connectionState,
                    batteryVoltage = batteryVoltage,
                    bluetoothHelper = viewModel.bluetoothHelper,
                    onDeviceSelected = viewModel::connectToDevice,
                    onExitClick = ::finish
                )
            }
        }
    }
}

@Composable
fun MainScreen(
    temperature: Float,
    connectionState: ConnectionState,
    batteryVoltage: String,
    bluetoothHelper: BluetoothHelper,
    onDeviceSelected: (BluetoothDevice) -> Unit,
    onExitClick: () -> Unit
) {
    // Plain remember is not saved across configuration changes, so an open dialog closes when the
    // activity is recreated.
    var showDeviceList by remember { mutableStateOf(false) }
    var showUserGuide by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The gauge receives an animated value that moves from the last shown temperature to each new
    // reading, so it does not jump.
    val animatedTemperature by animateFloatAsState(targetValue = temperature, label = "tempAnimation")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // The Box stacks its children, so the full-size Column centers the gauge on the whole
        // screen and the top bar sits over its upper edge.
        TopBar(connectionState = connectionState, batteryVoltage = batteryVoltage, onInfoClick = { showUserGuide = true }, onExitClick = onExitClick)
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            TemperatureGauge(
                temperature = animatedTemperature,
                modifier = if (isLandscape) Modifier.fillMaxHeight(0.75f) else Modifier.fillMaxWidth(0.9f)
            )
            // The button is hidden once connected. While CONNECTING it stays visible but disabled,
            // which is what makes ConnectButton show its waiting text.
            if (connectionState != ConnectionState.CONNECTED) {
                Spacer(modifier = Modifier.height(32.dp))
                ConnectButton(isEnabled = connectionState != ConnectionState.CONNECTING, onClick = { showDeviceList = true })
            }
        }
        if (showDeviceList) {
            // The dialog is closed before the device is handed on, so a tap on a name is acted on
            // once.
            PairedDevicesDialog(bluetoothHelper, onDismiss = { showDeviceList = false }, onDeviceSelected = { device ->
                showDeviceList = false
                onDeviceSelected(device)
            })
        }
        if (showUserGuide) {
            UserGuideDialog(onDismiss = { showUserGuide = false })
        }
    }
}

@Composable
fun TopBar(connectionState: ConnectionState, batteryVoltage: String, onInfoClick: () -> Unit, onExitClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Because this when is used as a value over the enum, adding a ConnectionState value
            // stops compilation here until it is given a color.
            val color = when (connectionState) {
                ConnectionState.DISCONNECTED -> Color.Red
                ConnectionState.CONNECTING -> Color.Yellow
                ConnectionState.CONNECTED -> Color.Green
            }

            Icon(
                imageVector = Icons.Default.Bluetooth,
                contentDescription = stringResource(id = R.string.guide_title),
                modifier = Modifier.size(24.dp),
                tint = color
            )
            Spacer(Modifier.width(16.dp))
            BatteryIndicator(voltage = batteryVoltage)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onInfoClick, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Info, contentDescription = "Info", tint = Color.White)
            }
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onExitClick, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.ExitToApp, contentDescription = "Exit", tint = Color.White)
            }
        }
    }
}

@Composable
fun BatteryIndicator(voltage: String) {
    // Every character except digits and dots is dropped before parsing. For example, "12.6V"
    // becomes "12.6" and parses to 12.6, which shows yellow. An empty string or "1.2.3" does not
    // parse and falls back to 0, which shows gray.
    val voltageValue = voltage.replace("[^0-9.]".toRegex(), "").toFloatOrNull() ?: 0.0f

    val batteryColor = when {
        // The bounds are inclusive, so exactly 13.0 is green and exactly 12.0 is yellow.
        voltageValue >= 13.0f -> Color.Green // 13V or more is good
        voltageValue >= 12.0f -> Color.Yellow // 12V to 13V is okay
        voltageValue > 0.0f -> Color.Red   // Less than 12V is bad
        else -> Color.Gray                  // No reading
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.BatteryChargingFull,
            contentDescription = "Battery Voltage",
            modifier = Modifier.size(28.dp),
            tint = batteryColor
        )
        Spacer(Modifier.width(4.dp))
        // For a positive reading the caller's original string is shown, not the parsed number.
        // Otherwise a placeholder is shown.
        Text(
            text = if (voltageValue > 0.0f) voltage else "-- V",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}


@Composable
fun ConnectButton(isEnabled: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = isEnabled) {
        // isEnabled is false only while MainScreen sees the CONNECTING state.
        Text(if (isEnabled) "Connect to OBD2" else "Connecting...")
    }
}

@Composable
fun PairedDevicesDialog(bluetoothHelper: BluetoothHelper, onDismiss: () -> Unit, onDeviceSelected: (BluetoothDevice) -> Unit) {
    val context = LocalContext.current
    // null means the list has not been loaded yet and shows a progress indicator. When the
    // permission check below returns early, the value stays null and the indicator keeps showing.
    var pairedDevices by remember { mutableStateOf<Set<BluetoothDevice>?>(null) }

    // Keyed on Unit, the paired devices are read once each time the dialog opens, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return@LaunchedEffect
            }
        }
        pairedDevices = bluetoothHelper.getPairedDevices()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Paired Devices") },
        text = {
            if (pairedDevices == null) {
                CircularProgressIndicator()
            } else {
                LazyColumn {
                    // The !! relies on the null check above, because a delegated var cannot be
                    // smart-cast. toList turns the set into the List that items takes. A device
                    // with no name is listed by its address.
                    items(pairedDevices!!.toList()) { device ->
                        Text(text = device.name ?: device.address, modifier = Modifier.clickable { onDeviceSelected(device) })
                    }
                }
            }
        },
        containerColor = Color.DarkGray
    )
}

@Composable
fun UserGuideDialog(onDismiss: () -> Unit) {
    // The title and body come from string resources, so the guide text is changed there rather
    // than here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } },
        title = { Text(stringResource(R.string.guide_title)) },
        text = { Text(stringResource(R.string.guide_content)) }
    )
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // The preview shows only an empty theme, because MainScreen needs a real BluetoothHelper.
    TempératureTheme {
    }
}
