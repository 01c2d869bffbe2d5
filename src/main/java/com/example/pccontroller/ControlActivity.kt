/*
 * Controls one PC, whose address and MAC arrive as the intent extras "ip" and "mac", through three
 * buttons. One button wakes the PC with a Wake-on-LAN magic packet sent over UDP. The other two
 * open a TCP connection to port 48588 and write one newline-terminated text command: either an
 * immediate shutdown or a delayed one, with the minutes taken from a numeric dialog. Each network
 * call runs in a new IO coroutine, and the result or the exception message is shown as a toast on
 * the main thread.
 */
package com.example.pccontroller

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ControlActivity : AppCompatActivity() {

    private lateinit var sendButton: Button
    private lateinit var shutdownButton: Button
    private lateinit var shutdownDelayedButton: Button
    /**
     * Both stay null when the extras are missing; the buttons then do nothing and show no message.
     */
    private var ip: String? = null
    private var mac: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control)

        sendButton = findViewById(R.id.buttonSend)
        shutdownButton = findViewById(R.id.buttonShutdown)
        shutdownDelayedButton = findViewById(R.id.buttonShutdownDelayed)

        ip = intent.getStringExtra("ip")
        mac = intent.getStringExtra("mac")

        sendButton.setOnClickListener {
            val targetIp = ip
            val targetMac = mac
            // Both values must be non-empty, otherwise the click is ignored without feedback.
            if (!targetIp.isNullOrEmpty() && !targetMac.isNullOrEmpty()) {
                wakeOnLan(targetIp, targetMac)
            }
        }

        shutdownButton.setOnClickListener {
            ip?.let { sendShutdownCommand(it, 48588) }
        }

        shutdownDelayedButton.setOnClickListener {
            showShutdownDelayDialog()
        }
    }

    private fun wakeOnLan(ipStr: String, macStr: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // For example, "AA:BB:CC:DD:EE:FF" or "AA-BB-CC-DD-EE-FF" gives six bytes. A part
                // that is not hex throws NumberFormatException, which the catch below shows as a
                // toast.
                val macBytes = macStr.split(":", "-")
                    .map { it.toInt(16).toByte() }
                    .toByteArray()

                // Six marker bytes plus sixteen copies of the MAC, so a six-byte MAC gives 6 + 96
                // = 102 bytes.
                val packetData = ByteArray(6 + 16 * macBytes.size)

                // İlk 6 byte 0xFF olacak
                packetData.fill(0xFF.toByte(), 0, 6)

                // 16 kez tekrar ettirilecek MAC adresleri
                for (i in 6 until packetData.size step macBytes.size) {
                    // Copies start at offsets 6, 12, … 96, which makes exactly sixteen copies,
                    // because the array length is a multiple of the MAC length after the first six
                    // bytes.
                    macBytes.copyInto(packetData, i)
                }

                // A PC that is off no longer answers at its own address, so the packet goes to the
                // broadcast address of its /24 subnet, the same prefix that the scan probes.
                val address = InetAddress.getByName(ipStr.substringBeforeLast(".") + ".255")
                val packet = DatagramPacket(packetData, packetData.size, address, 9) // UDP port 9 (WOL portu)

                // use closes the socket after the send, even when send throws.
                DatagramSocket().use { socket ->
                    socket.send(packet)
                }

                // Toasts must be shown on the main thread, so the IO coroutine switches context
                // first.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "Wake-on-LAN paketi gönderildi", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "Hata: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun sendShutdownCommand(ip: String, port: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The constructor connects and blocks, so an unreachable host or a refused port
                // lands in the catch. Closing after the flush ends the stream right after the
                // single command line.
                Socket(ip, port).use { socket ->
                    val writer = OutputStreamWriter(socket.getOutputStream())
                    writer.write("shutdown\n")
                    writer.flush()
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "Kapatma komutu gönderildi", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "Hata: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Same exchange as sendShutdownCommand, but the payload carries the delay, e.g. 15 minutes
     * sends "shutdown_delay:15\n".
     */
    private fun sendShutdownDelayCommand(ip: String, port: Int, minutes: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Socket(ip, port).use { socket ->
                    val writer = OutputStreamWriter(socket.getOutputStream())
                    writer.write("shutdown_delay:$minutes\n")
                    writer.flush()
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "$minutes dakika sonra kapatma komutu gönderildi", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ControlActivity, "Hata: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showShutdownDelayDialog() {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.hint = "Dakika cinsinden"

        AlertDialog.Builder(this)
            .setTitle("Kapatmaya Zamanla")
            .setMessage("Kaç dakika sonra kapanmasını istiyorsun?")
            .setView(input)
            .setPositiveButton("Gönder") { dialog, _ ->
                val minutes = input.text.toString().toIntOrNull()
                // Rejects empty text, zero, and numbers too large for Int, because toIntOrNull
                // returns null for "9999999999".
                if (minutes != null && minutes > 0) {
                    ip?.let { sendShutdownDelayCommand(it, 48588, minutes) }
                } else {
                    Toast.makeText(this, "Lütfen geçerli bir pozitif sayı girin", Toast.LENGTH_SHORT).show()
                }
                // The dialog closes whether or not the input was valid, so the user has to reopen
                // it to try again.
                dialog.dismiss()
            }
            .setNegativeButton("İptal") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
