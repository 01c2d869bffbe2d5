package com.example.pccontroller

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun connectNeedsBothFieldsThenOpensControlWithThem() {
        val main = open()
        main.field(R.id.editTextIp).setText("127.0.0.7")
        main.findViewById<Button>(R.id.buttonConnect).performClick()
        assertEquals("IP ve MAC adresleri boş olamaz.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        main.field(R.id.editTextMac).setText("AA:BB:CC:DD:EE:01")
        main.findViewById<Button>(R.id.buttonConnect).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, intent.component?.className)
        assertEquals("127.0.0.7", intent.getStringExtra("ip"))
        assertEquals("AA:BB:CC:DD:EE:01", intent.getStringExtra("mac"))

        val control = Robolectric.buildActivity(ControlActivity::class.java, intent).setup().get()
        for (id in listOf(R.id.buttonSend, R.id.buttonShutdown, R.id.buttonShutdownDelayed)) {
            assertNotNull(control.findViewById<Button>(id))
        }
    }
}
