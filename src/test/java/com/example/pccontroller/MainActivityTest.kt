/*
 * Robolectric tests for MainActivity, plus two top-level helpers that ControlActivityTest also
 * uses. idleUntil pumps the main looper until a condition holds. nextToast waits for a toast,
 * returns its text and clears it. The scan tests grant location permission, give the active
 * network a chosen link address and click Scan. Each listener() is a TCP 48588 server on one
 * 127.0.0.x address that answers a single info request on a daemon thread. The other tests check
 * that typed fields are still there when the activity is opened again, and that Connect starts
 * ControlActivity with them.
 */
package com.example.pccontroller

import android.Manifest
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until [done], so that work the activities post to Dispatchers.Main shows. */
fun idleUntil(done: () -> Boolean) {
    // The whole wait has a 10 s deadline. Each pass sleeps 10 ms so background threads can post,
    // then runs all due main-looper work. The assertion fails with timed out instead of looping
    // forever.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Waits for the next toast and returns its text. */
fun nextToast(): String {
    idleUntil { ShadowToast.getTextOfLatestToast() != null }
    // reset clears the recorded toasts, so a second nextToast call waits for a new toast and never
    // returns this text again.
    return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)

    /** Scans with [localAddress] as the phone's address, and the scan permission granted. */
    private fun scan(localAddress: String): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Without this grant, clicking Scan only asks for the permission, as
        // scanWithoutPermissionOnlyAsksForIt shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress(localAddress)) })
        return open().apply { findViewById<Button>(R.id.buttonScan).performClick() }
    }

    /** A PC's listener on [address]: answers one "info" request with [reply]. */
    private fun listener(address: String, reply: String) =
        ServerSocket(48588, 50, InetAddress.getByName(address)).also { server ->
            thread(isDaemon = true) {
                // Only one connection is accepted. A first line other than info gets no reply, and
                // closing the socket ends the exchange.
                server.accept().use { socket ->
                    if (socket.getInputStream().bufferedReader().readLine() == "info") {
                        socket.getOutputStream().write("$reply\n".toByteArray())
                    }
                }
            }
        }

    @Test
    fun typedIpAndMacAreThereWhenMainOpensAgain() {
        // The first activity only gets typed text. The second, separate instance must show that
        // text, so the values outlive the activity instance.
        open().apply {
            field(R.id.editTextIp).setText("127.0.0.7")
            field(R.id.editTextMac).setText("AA:BB:CC:DD:EE:01")
        }
        val again = open()
        assertEquals("127.0.0.7", again.field(R.id.editTextIp).text.toString())
        assertEquals("AA:BB:CC:DD:EE:01", again.field(R.id.editTextMac).text.toString())
    }

    @Test
    fun connectNeedsBothFieldsThenOpensControlWithThem() {
        val main = open()
        main.field(R.id.editTextIp).setText("127.0.0.7")
        main.findViewById<Button>(R.id.buttonConnect).performClick()
        assertEquals("IP ve MAC adresleri boş olamaz.", nextToast())
        // With the MAC empty, Connect shows the toast and starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)

        main.field(R.id.editTextMac).setText("AA:BB:CC:DD:EE:01")
        main.findViewById<Button>(R.id.buttonConnect).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, intent.component?.className)
        assertEquals("127.0.0.7", intent.getStringExtra("ip"))
        assertEquals("AA:BB:CC:DD:EE:01", intent.getStringExtra("mac"))

        // Building ControlActivity from the very intent MainActivity started shows that these
        // extras are enough for it to set up its three buttons.
        val control = Robolectric.buildActivity(ControlActivity::class.java, intent).setup().get()
        for (id in listOf(R.id.buttonSend, R.id.buttonShutdown, R.id.buttonShutdownDelayed)) {
            assertNotNull(control.findViewById<Button>(id))
        }
    }

    @Test
    fun scanWithoutPermissionOnlyAsksForIt() {
        val main = open()
        main.findViewById<Button>(R.id.buttonScan).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        // The 300 ms sleep and one looper pass give a scan time to post a toast, if one had
        // started; none may appear.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanListsTwoFieldRepliesAndPickOpensControl() {
        val servers = listOf(
            listener("127.0.0.21", "PC21,AA:BB:CC:DD:EE:01"),
            listener("127.0.0.22", "PC22,AA:BB:CC:DD:EE:02"),
            listener("127.0.0.23", "PC23,AA:BB:CC:DD:EE:03,extra"),
        )
        try {
            val main = scan("127.0.0.5/24")
            // The scan's result dialog is posted asynchronously, so the test waits for it.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            val items = dialog.items.map { it.toString() }
            assertEquals(setOf("PC21 (AA:BB:CC:DD:EE:01)", "PC22 (AA:BB:CC:DD:EE:02)"), items.toSet())

            dialog.clickOnItem(1)
            // A pick takes the address that answered, not the name in the reply.
            val (host, mac) = Regex("PC(.*) \\((.*)\\)").matchEntire(items[1])!!.destructured
            val ip = "127.0.0.$host"
            assertEquals(ip, main.field(R.id.editTextIp).text.toString())
            assertEquals(mac, main.field(R.id.editTextMac).text.toString())
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(ControlActivity::class.java.name, intent.component?.className)
            assertEquals(ip, intent.getStringExtra("ip"))
            assertEquals(mac, intent.getStringExtra("mac"))
        } finally {
            // Closing frees port 48588 on these addresses for later tests and ends the accept of
            // any listener that was never asked.
            servers.forEach { it.close() }
        }
    }

    @Test
    fun scanTellsWhenThereIsNoLocalIpv4OrNoListener() {
        scan("::1/128")
        assertEquals("IP alınamadı", nextToast())
        // This is the same subnet as in the listing test, but nothing listens on 48588, so the
        // scan ends with the no-listener toast.
        scan("127.0.0.5/24")
        assertEquals("Dinleyici çalışan bilgisayar bulunamadı.", nextToast())
    }
}
