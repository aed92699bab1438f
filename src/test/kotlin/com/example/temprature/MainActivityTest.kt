package com.example.temprature

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.temprature.stubs.Elm327StandIn
import com.example.temprature.stubs.advance
import com.example.temprature.stubs.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * An empty rule, because start launches the activity itself instead of the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh instance per test, so each test starts with one bonded adapter and the default
     * readings of 83 degrees and 12.6 volts.
     */
    private val adapter = Elm327StandIn()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var viewModel: MainViewModel

    /**
     * Listening depends on the grant because listen opens a Robolectric socket, which needs
     * BLUETOOTH_CONNECT; refuse closes that socket so the app's connect attempt fails.
     */
    private fun start(granted: Boolean = true, refuse: Boolean = false) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
            adapter.listen(refuse)
        }
        scenario = launchApp()
        // The activity's ViewModelProvider returns the same instance the screen uses, so its state
        // can be read directly.
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    }

    private fun pickAdapter() {
        compose.onNodeWithText("Connect to OBD2").performClick()
        compose.onNodeWithText("OBDII").performClick()
    }

    private fun connect() {
        pickAdapter()
        // Allows up to 10 seconds, in both real and looper time, for the connection to come up
        // before the test fails.
        assertTrue(advance(10_000) { viewModel.connectionState.value == ConnectionState.CONNECTED })
    }

    @Test
    fun startShowsTheDisconnectedScreenAndAsksForBluetooth() {
        // Without the grant, the app should ask for BLUETOOTH_CONNECT and show no toast; 0f and
        // "-- V" are the readings before any data arrives.
        start(granted = false)
        compose.onNodeWithText("Connect to OBD2").assertIsDisplayed()
        compose.onNodeWithText("-- V").assertIsDisplayed()
        compose.onNodeWithContentDescription("Info").assertIsDisplayed()
        compose.onNodeWithContentDescription("Exit").assertIsDisplayed()
        assertEquals(0f, viewModel.temperature.value)
        assertEquals(ConnectionState.DISCONNECTED, viewModel.connectionState.value)
        assertEquals(0, ShadowToast.shownToastCount())
        scenario.onActivity {
            assertTrue(Manifest.permission.BLUETOOTH_CONNECT in shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
    }

    @Test
    @Config(qualifiers = "+land")
    fun inLandscapeTheGaugeLeavesRoomForTheButton() {
        start()
        compose.onNodeWithText("Connect to OBD2").assertIsDisplayed()
    }

    @Test
    fun pairedDevicesDialogListsBondedDevicesAndCancels() {
        val bluetooth = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val unnamed = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bluetooth).setBondedDevices(setOf(adapter.device, unnamed))
        start()
        compose.onNodeWithText("Connect to OBD2").performClick()
        compose.onNodeWithText("Paired Devices").assertIsDisplayed()
        compose.onNodeWithText("OBDII").assertIsDisplayed()
        compose.onNodeWithText("00:11:22:33:44:55").assertIsDisplayed()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Paired Devices").assertDoesNotExist()
    }

    @Test
    fun pairedDevicesDialogSpinsWithoutPermission() {
        start(granted = false)
        compose.onNodeWithText("Connect to OBD2").performClick()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertIsDisplayed()
        // With no permission, no device rows are listed.
        compose.onNodeWithText("OBDII").assertDoesNotExist()
    }

    @Test
    fun userGuideOpensAndCloses() {
        start()
        compose.onNodeWithContentDescription("Info").performClick()
        compose.onNodeWithText(app.getString(R.string.guide_title)).assertIsDisplayed()
        compose.onNodeWithText(app.getString(R.string.guide_content)).assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText(app.getString(R.string.guide_content)).assertDoesNotExist()
    }

    @Test
    fun connectsToThePickedAdapterOnceAndSavesIt() {
        start()
        pickAdapter()
        // While the attempt runs, the button reads Connecting... and is disabled.
        compose.onNodeWithText("Connecting...").assertIsNotEnabled()
        // A second pick while connecting is ignored.
        viewModel.connectToDevice(adapter.device)
        assertTrue(advance(10_000) { viewModel.connectionState.value == ConnectionState.CONNECTED })
        compose.onNodeWithText("Connect to OBD2").assertDoesNotExist()
        // The reset arrives first and only once, which shows that the second pick started no
        // second connection; the address is saved only after success.
        assertEquals(listOf("ATZ", "ATE0"), adapter.commands.take(2))
        assertEquals(1, adapter.commands.count { it == "ATZ" })
        assertEquals(adapter.device.address, DeviceStorage(app).getDeviceAddress())
    }

    @Test
    fun showsTheCoolantTemperature() {
        adapter.coolantTemperature = 115
        start()
        connect()
        // 115 is sent as "41 05 9B" (115 + 40 = 155 = 0x9B), so the app must subtract the 40
        // offset to show 115.
        assertTrue(advance(10_000) { viewModel.temperature.value == 115f })
    }

    @Test
    fun showsTheBatteryVoltage() {
        start()
        connect()
        // The first reply, read while the temperature is polled on the same socket.
        assertTrue(advance(4_000) { viewModel.batteryVoltage.value != "-- V" })
        // The default 12.6 volts, which should appear on screen unchanged.
        assertEquals("12.6V", viewModel.batteryVoltage.value)
        compose.onNodeWithText("12.6V").assertIsDisplayed()
    }

    @Test
    fun aRefusedConnectionIsReportedAndNotSaved() {
        // With the socket closed before launch, the attempt fails; expect a toast, the
        // disconnected screen and nothing saved.
        start(refuse = true)
        pickAdapter()
        assertTrue(advance(10_000) { ShadowToast.showedToast("Connection failed. Please select a device manually.") })
        assertEquals(ConnectionState.DISCONNECTED, viewModel.connectionState.value)
        compose.onNodeWithText("Connect to OBD2").assertIsDisplayed()
        assertNull(DeviceStorage(app).getDeviceAddress())
    }

    @Test
    fun aDroppedConnectionIsReported() {
        start()
        connect()
        // 83 is the default temperature; waiting for it ensures polling runs before the drop.
        assertTrue(advance(4_000) { viewModel.temperature.value == 83f })
        // Closes the pipe the app writes to, so the next poll fails and the readings should reset
        // to 0f.
        adapter.drop()
        assertTrue(advance(10_000) { ShadowToast.showedToast("Connection lost.") })
        assertEquals(ConnectionState.DISCONNECTED, viewModel.connectionState.value)
        assertEquals(0f, viewModel.temperature.value)
        compose.onNodeWithText("Connect to OBD2").assertIsDisplayed()
    }

    @Test
    fun autoConnectsToTheLastAdapterAtStart() {
        // Seeding the stored address before launch makes the app connect with no tap.
        DeviceStorage(app).saveDeviceAddress(adapter.device.address)
        start()
        assertTrue(advance(10_000) { viewModel.connectionState.value == ConnectionState.CONNECTED })
        assertTrue(ShadowToast.showedToast("Connecting to last device..."))
    }

    @Test
    fun exitClosesTheAppAndDisconnects() {
        start()
        connect()
        compose.onNodeWithContentDescription("Exit").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        // Robolectric leaves destroying a finishing activity to the test, as the system would.
        scenario.close()
        // createRfcommSocketToServiceRecord returns Robolectric's one shared socket, so this
        // checks that the app closed its connection.
        assertFalse(adapter.device.createRfcommSocketToServiceRecord(Elm327StandIn.SPP).isConnected)
    }
}
