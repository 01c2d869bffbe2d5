/*
 * Lets the user type or discover a host's IP and MAC address, keeps both fields saved, and opens
 * ControlActivity with them. onCreate restores the saved values from private shared preferences,
 * and each field writes its text back on every edit. The scan button first checks fine location
 * permission, then runs scanLocalNetwork. That method uses getLocalIpAddress to keep the first
 * three octets, probes hosts 1 to 254 at once on the IO dispatcher, and lists the name and MAC
 * replies in a picker on the main thread. The connect button and a picker choice both pass "ip"
 * and "mac" extras.
 */
package com.example.pccontroller

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

class MainActivity : AppCompatActivity() {

    private lateinit var ipEditText: EditText
    private lateinit var macEditText: EditText
    private lateinit var scanButton: Button
    private lateinit var connectButton: Button

    /**
     * Request code that the scan button passes with its location permission request.
     */
    private val LOCATION_PERMISSION_CODE = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ipEditText = findViewById(R.id.editTextIp)
        macEditText = findViewById(R.id.editTextMac)
        scanButton = findViewById(R.id.buttonScan)
        connectButton = findViewById(R.id.buttonConnect)

        // The same preferences file is read here at startup and written by both watchers below,
        // under the keys saved_ip and saved_mac.
        val sharedPref = getSharedPreferences("pc_controller_prefs", Context.MODE_PRIVATE)

        // The empty-string default leaves the fields blank when nothing has been saved yet.
        ipEditText.setText(sharedPref.getString("saved_ip", ""))
        macEditText.setText(sharedPref.getString("saved_mac", ""))

        ipEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This fires on every change, including setText from a scan selection, so a picked
            // device is saved too; apply writes in the background.
            override fun afterTextChanged(s: Editable?) {
                sharedPref.edit().putString("saved_ip", s.toString()).apply()
            }
        })

        macEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                sharedPref.edit().putString("saved_mac", s.toString()).apply()
            }
        })

        scanButton.setOnClickListener {
            // The scan runs in this tap only if permission is already granted; otherwise only the
            // permission request is shown.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_CODE)
            } else {
                scanLocalNetwork()
            }
        }

        connectButton.setOnClickListener {
            val ip = ipEditText.text.toString()
            val mac = macEditText.text.toString()

            // isBlank also rejects input that is only whitespace; the format of the IP or MAC is
            // not checked.
            if (ip.isBlank() || mac.isBlank()) {
                Toast.makeText(this, "IP ve MAC adresleri boş olamaz.", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, ControlActivity::class.java).apply {
                    putExtra("ip", ip)
                    putExtra("mac", mac)
                }
                startActivity(intent)
            }
        }
    }

    private fun scanLocalNetwork() {
        // Socket work blocks, so it runs on the IO dispatcher; this scope is separate from the
        // activity lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            // The list is synchronized because up to 254 probe coroutines may add to it at once.
            val foundDevices = Collections.synchronizedList(mutableListOf<Triple<String, String, String>>())
            // With no local IPv4 address, the code shows a toast on the main thread and ends the
            // scan.
            val localIp = getLocalIpAddress() ?: run {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "IP alınamadı", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }

            val subnetPrefix = localIp.substringBeforeLast(".") + "."

            // Probe every host of the subnet for a listener answering the "info" request
            val jobs = (1..254).map { i ->
                async {
                    val testIp = subnetPrefix + i
                    try {
                        // use closes the socket even when connect or read throws; the 50 ms
                        // connect timeout makes unreachable hosts fail fast.
                        Socket().use { socket ->
                            socket.connect(InetSocketAddress(testIp, 48588), 50)
                            val out = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))
                            val input = BufferedReader(InputStreamReader(socket.getInputStream()))

                            // The newline ends the request line, and the flush sends it, because
                            // BufferedWriter would otherwise keep it in its buffer.
                            out.write("info\n")
                            out.flush()

                            // readLine waits for a full line, or returns null if the stream ends
                            // first.
                            val response = input.readLine()
                            if (response != null) {
                                val parts = response.split(",")
                                // For example, "office-pc, 00:11:22:33:44:55" gives the name
                                // office-pc and that MAC; a reply with any other number of commas
                                // is dropped.
                                if (parts.size == 2) {
                                    val name = parts[0].trim()
                                    val mac = parts[1].trim()
                                    foundDevices.add(Triple(name, mac, testIp))
                                }
                            }

                            input.close()
                            out.close()
                        }
                    } catch (e: IOException) {}
                }
            }

            // Each probe catches its own IOException, so awaitAll waits for every host to be
            // tried.
            jobs.awaitAll()

            withContext(Dispatchers.Main) {
                if (foundDevices.isEmpty()) {
                    Toast.makeText(this@MainActivity, "Dinleyici çalışan bilgisayar bulunamadı.", Toast.LENGTH_SHORT).show()
                } else {
                    // The labels keep the order of foundDevices, so the clicked index maps back to
                    // the same Triple.
                    val deviceNames = foundDevices.map { it.first + " (" + it.second + ")" }.toTypedArray()
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Dinleyici Seç")
                        .setItems(deviceNames) { _, which ->
                            val selected = foundDevices[which]
                            ipEditText.setText(selected.third) // IP'yi seç
                            macEditText.setText(selected.second) // MAC'i seç

                            // Picking an entry starts ControlActivity at once, with the same
                            // extras the connect button sends.
                            val intent = Intent(this@MainActivity, ControlActivity::class.java).apply {
                                putExtra("ip", selected.third)
                                putExtra("mac", selected.second)
                            }
                            startActivity(intent)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Returns the first IPv4 address of the active network, or null if there is no network, no
     * link properties or no IPv4 address.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return null
            val linkProperties = cm.getLinkProperties(network) ?: return null

            val ipv4 = linkProperties.linkAddresses.firstOrNull {
                it.address is Inet4Address
            }
            return ipv4?.address?.hostAddress
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
