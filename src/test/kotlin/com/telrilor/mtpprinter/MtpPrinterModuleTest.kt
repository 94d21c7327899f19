/*
 * Checks MtpPrinterModule through its definition, calling functions by name as a host would, under
 * Robolectric. Each test gets a fresh module and an enabled shadow adapter paired with an MTP-II
 * and two other devices. Printed bytes are read back from the shared secure socket's sink, and
 * each read drains it. The tests cover device listing, the ESC @ prefix, connection state,
 * OnDestroy, error messages, the insecure fallback and reconnecting after a dropped link.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MtpPrinterModuleTest {
  private val printerAddress = "0A:1B:2C:3D:4E:5F"
  private val context = RuntimeEnvironment.getApplication()
  private val adapter: BluetoothAdapter =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val printer = device(printerAddress, "MTP-II")
  private val module = MtpPrinterModule()
  private lateinit var definition: ModuleDefinition

  @Before
  fun setUp() {
    shadowOf(adapter).setEnabled(true)
    // A nameless device and a lowercase name are paired alongside the printer to exercise the
    // fallback name and the case-insensitive sort.
    shadowOf(adapter).setBondedDevices(
      setOf(printer, device("11:22:33:44:55:66", null), device("22:33:44:55:66:77", "cashier pad"))
    )
    module.appContext = AppContext(context)
    definition = module.definition()
  }

  private fun device(address: String, name: String?): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

  // Robolectric hands out one secure socket for every device.
  private fun secureSocket() =
    printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

  /**
   * Reads only what is buffered, so the second call in a test sees just the bytes written since
   * the first.
   */
  private fun received(): String {
    val sink = shadowOf(secureSocket()).outputStreamSink
    return String(sink.readNBytes(sink.available()), Charsets.US_ASCII)
  }

  private fun print(content: String) = definition.call("printAsync", printerAddress, content)

  private fun connected(address: String) = definition.call("isConnectedAsync", address)

  @Test
  fun listsBondedDevicesByNameIgnoringCase() {
    val devices = definition.call("getBondedDevicesAsync") as List<*>
    // A null name comes back as "Bluetooth device", and sorting ignores case, so "cashier pad"
    // precedes "MTP-II" although a plain ordering would put capital M first.
    assertEquals(listOf("Bluetooth device", "cashier pad", "MTP-II"), devices.map { (it as Map<*, *>)["name"] })
    assertEquals(mapOf("name" to "MTP-II", "address" to printerAddress, "type" to printer.type), devices[2])
  }

  @Test
  fun printsEscAtThenAsciiAndKeepsTheLinkForTheNextPrint() {
    assertEquals(true, print("Total: 5 €\n"))
    // Every print starts with ESC @, and "€" has no ASCII form, so it arrives as '?'.
    assertEquals("\u001b@Total: 5 ?\n", received())
    assertEquals(true, print("Next"))
    assertEquals("\u001b@Next", received())
  }

  @Test
  fun isConnectedOnlyToThePrinterIgnoringCase() {
    assertEquals(false, connected(printerAddress))
    print("x")
    // A lowercase address still matches the printer.
    assertEquals(true, connected(printerAddress.lowercase()))
    assertEquals(false, connected("11:22:33:44:55:66"))
  }

  @Test
  fun onDestroyClosesThePrinterLink() {
    print("x")
    definition.destroy()
    assertEquals(false, connected(printerAddress))
    assertEquals(false, secureSocket().isConnected)
  }

  @Test
  fun refusesWithTheCodesOwnMessages() {
    fun message(function: String, vararg args: Any?) =
      assertThrows(RuntimeException::class.java) { definition.call(function, *args) }.message

    assertEquals("Select a valid paired MTP-II printer", message("printAsync", "not an address", "x"))
    assertEquals("MTP-II is not paired in Android Bluetooth settings", message("printAsync", "99:88:77:66:55:44", "x"))
    shadowOf(adapter).setEnabled(false)
    val off = "Bluetooth is switched off. Turn it on and try again."
    assertEquals(off, message("getBondedDevicesAsync"))
    assertEquals(off, message("printAsync", printerAddress, "x"))
    // Replacing appContext after the definition was built still changes the outcome, so the module
    // reads the context at call time.
    module.appContext = AppContext(null)
    assertEquals("Android application context is unavailable", message("getBondedDevicesAsync"))
  }

  @Test
  fun fallsBackToAnInsecureLinkWhenTheSecureConnectFails() {
    // Closing the shared secure socket makes the module's secure connect fail. The print still
    // succeeds, so the link must come from another socket.
    secureSocket().close() // a closed socket fails to connect
    assertEquals(true, print("x"))
    assertEquals(true, connected(printerAddress))
  }

  @Test
  fun reconnectsOnceAfterADroppedLink() {
    print("x")
    // With the sink closed, writes on the cached link fail. Printing "y" still returns true, so
    // the module had to connect again.
    shadowOf(secureSocket()).outputStreamSink.close() // the cached link still reports connected
    assertEquals(true, print("y"))
    assertEquals(true, connected(printerAddress))
  }
}
