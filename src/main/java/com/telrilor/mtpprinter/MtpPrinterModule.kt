/*
 * Exposes an Expo module that lists bonded Bluetooth devices and sends text to one of them over an
 * RFCOMM socket. One cached socket and its address are shared across calls under socketLock. A
 * print reuses that socket when the address matches; otherwise it closes the old socket and opens
 * a new one, trying a secure connection first and an insecure one second. If the first write fails
 * with an IOException, the socket is dropped and the print is retried once on a fresh connection.
 * OnDestroy closes whatever socket is open.
 */
package com.telrilor.mtpprinter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

class MtpPrinterModule : Module() {
  private val serialPortUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  private val socketLock = Any()
  /**
   * This field and connectedAddress are read and written only under socketLock, and are set or
   * cleared together.
   */
  private var printerSocket: BluetoothSocket? = null
  private var connectedAddress: String? = null

  override fun definition() = ModuleDefinition {
    Name("MtpPrinter")

    AsyncFunction("getBondedDevicesAsync") {
      val adapter = bluetoothAdapter()
      ensureBluetoothEnabled(adapter)

      adapter.bondedDevices
        .map { device ->
          mapOf(
            "name" to (device.name ?: "Bluetooth device"),
            "address" to device.address,
            "type" to device.type
          )
        }
        .sortedBy { (it["name"] as String).lowercase(Locale.ROOT) }
    }

    AsyncFunction("printAsync") { address: String, content: String ->
      printToDevice(address, content)
    }

    AsyncFunction("isConnectedAsync") { address: String ->
      synchronized(socketLock) {
        // A null connectedAddress makes equals false, so this is true only for the cached address
        // with a socket that still reports connected.
        connectedAddress.equals(address, ignoreCase = true) && printerSocket?.isConnected == true
      }
    }

    OnDestroy {
      closeCurrentSocket()
    }
  }

  private fun bluetoothAdapter(): BluetoothAdapter {
    val context = appContext.reactContext
      ?: throw IllegalStateException("Android application context is unavailable")
    return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
      ?.adapter
      ?: throw IllegalStateException("Bluetooth is not supported on this device")
  }

  private fun ensureBluetoothEnabled(adapter: BluetoothAdapter) {
    if (!adapter.isEnabled) {
      throw IllegalStateException("Bluetooth is switched off. Turn it on and try again.")
    }
  }

  private fun printToDevice(address: String, content: String): Boolean {
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      throw IllegalArgumentException("Select a valid paired MTP-II printer")
    }

    // The lock covers lookup, connect and both write attempts, so concurrent prints run one after
    // another.
    synchronized(socketLock) {
      val adapter = bluetoothAdapter()
      ensureBluetoothEnabled(adapter)

      val device = adapter.bondedDevices.firstOrNull { it.address.equals(address, ignoreCase = true) }
        ?: throw IllegalStateException("MTP-II is not paired in Android Bluetooth settings")

      val receiptBytes = content.toByteArray(StandardCharsets.US_ASCII)

      // A cached socket the printer has since dropped fails here, and closing it forces the second
      // attempt to reconnect; only IOException triggers that retry, while other exceptions
      // propagate at once.
      try {
        connectedSocket(device).writeReceipt(receiptBytes)
        return true
      } catch (_: IOException) {
        closeCurrentSocket()
      }

      try {
        connectedSocket(device).writeReceipt(receiptBytes)
        return true
      } catch (error: Exception) {
        closeCurrentSocket()
        throw IllegalStateException("Lost connection to MTP-II while printing", error)
      }
    }
  }

  private fun BluetoothSocket.writeReceipt(receiptBytes: ByteArray) {
    val output = outputStream
    // These two fixed bytes precede the receipt on every print, including on a reused socket.
    output.write(byteArrayOf(0x1B, 0x40))
    output.write(receiptBytes)
    output.flush()
  }

  private fun connectedSocket(device: BluetoothDevice): BluetoothSocket {
    val socket = printerSocket
    // Reuse needs both a live socket and a matching address; a socket for another device is closed
    // below.
    if (socket?.isConnected == true && connectedAddress.equals(device.address, ignoreCase = true)) {
      return socket
    }

    // closeCurrentSocket takes socketLock again, which works because JVM monitors are reentrant.
    closeCurrentSocket()

    val secureSocket = device.createRfcommSocketToServiceRecord(serialPortUuid)
    try {
      secureSocket.connect()
      printerSocket = secureSocket
    } catch (_: IOException) {
      secureSocket.closeQuietly()
      val insecureSocket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid)
      try {
        insecureSocket.connect()
        printerSocket = insecureSocket
      } catch (error: IOException) {
        insecureSocket.closeQuietly()
        throw IllegalStateException(
          "Could not connect to MTP-II. Make sure it is on, paired, and not connected to another phone.",
          error
        )
      }
    }

    connectedAddress = device.address
    // Reached only after one of the connects succeeded, so printerSocket was just assigned.
    return printerSocket!!
  }

  private fun closeCurrentSocket() {
    synchronized(socketLock) {
      try {
        printerSocket?.close()
      } catch (_: IOException) {
        // Closing is best-effort and the next print will create a fresh connection.
      } finally {
        // finally clears both fields even when close throws, so the next connectedSocket call
        // opens a new socket.
        printerSocket = null
        connectedAddress = null
      }
    }
  }
}

/**
 * Used only on sockets that never became printerSocket, so the shared fields stay untouched.
 */
private fun BluetoothSocket.closeQuietly() {
  try {
    close()
  } catch (_: IOException) {
    // Best-effort cleanup after a failed connection attempt.
  }
}
