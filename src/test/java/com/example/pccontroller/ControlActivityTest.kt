/*
 * Robolectric tests open ControlActivity with an ip and mac extra and check what it sends over
 * real loopback sockets. A UDP socket on the .255 address of the PC's subnet catches the
 * Wake-on-LAN datagram, and a ServerSocket on TCP 48588 at the PC address reads the one command
 * line the activity writes. Each test clicks a button and then calls nextToast or idleUntil from
 * MainActivityTest.kt. Those helpers pump the main looper until the activity's toast shows, so the
 * test waits for the send. Running the same click with nothing listening checks the error toast.
 */
package com.example.pccontroller

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {

    private val pc = "127.0.0.31"

    private fun open(mac: String = "AA:BB:CC:DD:EE:01") = Robolectric.buildActivity(
        ControlActivity::class.java,
        Intent().putExtra("ip", pc).putExtra("mac", mac),
    ).setup().get()

    private fun ControlActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** The line that the app sends to the PC's listener, or null when nothing connects. */
    private fun ServerSocket.nextLine(): String? = try {
        // accept waits at most soTimeout, only the first line is read, and use closes the accepted
        // connection.
        accept().use { it.getInputStream().bufferedReader().readLine() }
    } catch (e: SocketTimeoutException) {
        null
    }

    /**
     * The socket binds only the pc address, so it gets only connections made to that IP. The 5000
     * ms timeout makes a missing connection return null instead of hanging the test.
     */
    private fun listener() = ServerSocket(48588, 50, InetAddress.getByName(pc)).apply { soTimeout = 5000 }

    @Test
    fun wakeSendsMagicPacketToPort9AndRejectsNonHexMac() {
        // The PC is off, so its card takes the packet on the broadcast address of its subnet.
        DatagramSocket(InetSocketAddress("127.0.0.255", 9)).use { card ->
            card.soTimeout = 5000
            open().click(R.id.buttonSend)
            val packet = DatagramPacket(ByteArray(200), 200)
            card.receive(packet)
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x01)
            // The packet is six 0xFF bytes, then the six MAC bytes 16 times: 6 + 96 = 102 bytes.
            // The 200-byte buffer means a longer datagram fails the comparison instead of
            // matching.
            val expected = ByteArray(6) { 0xFF.toByte() } + (1..16).flatMap { mac.asList() }
            assertArrayEquals(expected, packet.data.copyOf(packet.length))
            assertEquals("Wake-on-LAN paketi gönderildi", nextToast())
        }

        // GG is not hex, so the MAC cannot be parsed and an error toast is expected.
        open(mac = "GG:BB:CC:DD:EE:01").click(R.id.buttonSend)
        assertTrue(nextToast().startsWith("Hata:"))
    }

    @Test
    fun shutdownNowSendsCommandAndReportsFailedConnection() {
        listener().use { server ->
            open().click(R.id.buttonShutdown)
            assertEquals("shutdown", server.nextLine())
            assertEquals("Kapatma komutu gönderildi", nextToast())
        }

        // The listener is closed here, so the TCP connection fails.
        open().click(R.id.buttonShutdown)
        assertTrue(nextToast().startsWith("Hata:"))
    }

    @Test
    fun shutdownLaterSendsPositiveMinutesOnly() {
        listener().use { server ->
            val control = open()
            fun dialog(): AlertDialog {
                control.click(R.id.buttonShutdownDelayed)
                return ShadowAlertDialog.getLatestAlertDialog()
            }
            fun send(minutes: String): String {
                val dialog = dialog()
                (shadowOf(dialog).view as EditText).setText(minutes)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                return nextToast()
            }
            for (minutes in listOf("", "0")) {
                assertEquals("Lütfen geçerli bir pozitif sayı girin", send(minutes))
            }
            // With the timeout cut to 300 ms, getting null shows that the rejected empty and zero
            // inputs sent nothing.
            server.soTimeout = 300
            assertNull(server.nextLine())

            val cancelled = dialog()
            cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idleUntil { !cancelled.isShowing }

            assertEquals("5 dakika sonra kapatma komutu gönderildi", send("5"))
            // This is the first line the server receives, which also shows that the cancelled
            // dialog sent nothing.
            assertEquals("shutdown_delay:5", server.nextLine())
        }
    }
}
