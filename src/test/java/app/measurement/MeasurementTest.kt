/*
 * Tests MeasurementServiceProxy against a local Binder that records each transaction it receives
 * and writes canned replies. It also tests DelayedTask's two constructor forms: one drives
 * MeasurementImpl's current state and listeners, the other an EventProcessor's handlers.
 */
package app.measurement

import android.os.Binder
import android.os.Parcel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private val app = AppMetadataParcel("pkg", "1:app")
    private val prop = UserPropertyParcel("tier", "gold", 7L)

    /** Plays the service: reads each call back by its code, answers it. */
    private inner class Service : Binder() {
        val calls = ArrayList<String>()

        // Reads the marker int written before a nullable parcelable: 0 means null, anything else
        // means a parcel follows.
        private fun Parcel.app() = if (readInt() == 0) null else AppMetadataParcel.CREATOR.createFromParcel(this)

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // enforceInterface throws SecurityException if a different interface token was
            // written, which fails the test.
            data.enforceInterface("com.google.android.gms.measurement.internal.IMeasurementService")
            // Fields are read in exactly the order the proxy wrote them; one wrong read shifts
            // every later one.
            calls += when (code) {
                15 -> "15 ${data.readString()} ${data.readString()} ${data.readString()} ${data.readInt()}"
                14 -> "14 ${data.readString()} ${data.readString()} ${data.readInt()} ${data.app()}"
                7 -> "7 ${data.app()} ${data.readInt()}"
                1, 9 -> "$code ${data.readInt()} ${EventParcel.CREATOR.createFromParcel(data)} ${if (code == 1) data.app() else data.readString()}"
                else -> "$code ${data.app()}"
            }
            // Every reply starts with the no-exception header of an AIDL-style reply; codes not
            // listed below return nothing more.
            reply!!.writeNoException()
            when (code) {
                15, 14, 7 -> reply.writeTypedList(listOf(prop))
                11 -> reply.writeString("instance-1")
                9 -> reply.writeByteArray(byteArrayOf(1, 2))
            }
            return true
        }
    }

    @Test
    fun proxyOverBinder() {
        val service = Service()
        val proxy = MeasurementServiceProxy(service)
        // Each of these three methods must return the single prop read back from the typed-list
        // reply.
        for (list in listOf(proxy.queryUserPropertiesFromApp("src", "tier", "u1", true),
                proxy.queryUserProperties("src", "tier", false, app), proxy.getUserPropertyList(app, true))) assertEquals(listOf(prop), list)
        assertEquals("instance-1", proxy.getAppInstanceId(null))
        val event = EventParcel("open", "app", 3L)
        assertArrayEquals(byteArrayOf(1, 2), proxy.serializeEvent(event, "cls"))
        proxy.sendEvent(event, app)
        // In call order, each entry shows the code a proxy method sent and the arguments it wrote.
        // Booleans arrive as ints, so true is 1, and a null id or app reads back as null, e.g. "11
        // null" for getAppInstanceId(null).
        assertEquals(listOf("15 null tier u1 1", "14 src tier 0 $app", "7 $app 1", "11 null", "9 1 $event cls", "1 1 $event $app"), service.calls)
    }

    @Test
    fun delayedTaskKinds() {
        val m = MeasurementImpl(AppConfig())
        val heard = mutableListOf<Any?>()
        m.listeners += EventListener { s, f -> heard.add(listOf(s, f)) }
        val first = EventState("a")
        val next = EventState("b")
        DelayedTask(m, first, 10L, true, null).run()
        assertTrue(first.prepared && first.time == 10L && first.fromBackground && m.current === first && heard.isEmpty())
        // With DEFERRED_DISPATCH enabled and a previous state given, the listener hears the pair
        // (new, previous).
        m.config.flags.enabled += MeasurementFlags.DEFERRED_DISPATCH
        DelayedTask(m, next, 20L, false, first).run()
        assertEquals(listOf(listOf(next, first)), heard)

        val p = EventProcessor()
        val handled = mutableListOf<String>()
        p.handlers += EventHandler { old, job, delay, _ -> handled += "${old?.name}>${job.name}@$delay" }
        DelayedTask(p, null, ServiceEvent("a"), 0L, false).run()
        DelayedTask(p, ServiceEvent("a"), ServiceEvent("b"), 5L, true).run()
        // Only the run that had a previous event reached the handler, and the latest event becomes
        // current.
        assertEquals(listOf(ServiceEvent("b"), "a>b@5"), listOf(p.current) + handled)
    }
}
