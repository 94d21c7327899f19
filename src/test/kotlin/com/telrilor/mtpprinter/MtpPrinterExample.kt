/*
 * Drives MtpPrinterModule under Robolectric and prints each result instead of asserting it. An
 * enabled shadow adapter is paired with an MTP-II and a scanner. The definition is then called by
 * function name to list bonded devices, print a receipt, read back what reached the printer's
 * socket, and check the link before and after OnDestroy.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothManager
import android.content.Context
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

// The start: plays the Expo host for MtpPrinterModule; Robolectric's Bluetooth shadows play the MTP-II.
@RunWith(RobolectricTestRunner::class)
class MtpPrinterExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val printer = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")
    shadowOf(printer).setName("MTP-II")
    val scanner = ShadowBluetoothDevice.newInstance("00:11:22:DD:EE:FF")
    shadowOf(scanner).setName("Barcode scanner")
    shadowOf(adapter).setEnabled(true)
    // Both devices are paired, so the listing shows them by name ignoring case, "Barcode scanner"
    // before "MTP-II".
    shadowOf(adapter).setBondedDevices(setOf(printer, scanner))

    val module = MtpPrinterModule()
    module.appContext = AppContext(context)
    val definition = module.definition()
    // A JVM system property named receipt replaces the default text.
    val receipt = System.getProperty("receipt")
      ?: "Hotel receipt\nRoom 12, 2 nights\nTotal: 180.00 €\n"

    println("getBondedDevicesAsync: ${definition.call("getBondedDevicesAsync")}")
    println("printAsync: ${definition.call("printAsync", printer.address, receipt)}")
    // Asking for the socket again returns the one the module wrote to, so its sink holds the
    // printed bytes.
    val sink = shadowOf(
      printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    ).outputStreamSink
    // Reading only the bytes already available avoids blocking on a sink that stays open.
    val bytes = String(sink.readNBytes(sink.available()), Charsets.US_ASCII)
    println("printer received: " + bytes.replace("\u001b", "<ESC>").replace("\n", "\\n"))
    println("isConnectedAsync: ${definition.call("isConnectedAsync", printer.address)}")
    definition.destroy()
    println("OnDestroy")
    println("isConnectedAsync: ${definition.call("isConnectedAsync", printer.address)}")
  }
}
