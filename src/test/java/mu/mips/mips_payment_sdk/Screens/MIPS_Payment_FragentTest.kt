package mu.mips.mips_payment_sdk.Screens

import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.Currency
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import mu.mips.mips_payment_sdk.View.PaymentWaitingView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.GatewayStandIn

@RunWith(RobolectricTestRunner::class)
class MIPS_Payment_FragentTest {
    private val merchant = MerchantDetails("merchant-1", "entity-1", "operator-1", "operator-secret")
    private val gateway = GatewayStandIn(merchant, "api-user", "api-password").start()
    /**
     * Thread-safe holders, so values written by the callbacks can be read from the test thread
     * while waitFor polls.
     */
    private val paidModes = CopyOnWriteArrayList<PaymentMode>()
    private val failures = AtomicInteger()
    private lateinit var screen: MIPS_Payment_Fragent
    private lateinit var webView: WebView
    private lateinit var host: ActivityController<FragmentActivity>

    @After
    fun stopGateway() = gateway.stop()

    private fun open(password: String) {
        MipsNetworkUrls.defaultUrls = gateway.urls
        screen = MIPS_Payment_Fragent.getInstance(merchant, MerchantCredentials("api-user", password),
            Amount(Currency.MAURITIAN_RUPEE, 350), "order-1", { paidModes.add(it) }, { failures.incrementAndGet() })
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        // The WebView is the root's first child. The waiting overlay, once shown, is the second.
        webView = (screen.requireView() as ViewGroup).getChildAt(0) as WebView
    }

    private fun alertSuccess() = alert("success")

    /** Raises the page's alert and tells whether the screen confirmed or cancelled it, which lets the page's script go on. */
    private fun alert(message: String): Boolean {
        var completed = false
        // The flag is true only if the screen confirms or cancels the JsResult before onJsAlert
        // returns. A completion done later would read false here.
        webView.webChromeClient!!.onJsAlert(webView, null, message, JsResult { completed = true })
        return completed
    }

    private fun waitFor(condition: () -> Boolean) {
        // Each round first idles the main looper, so posted work runs before the check. Five
        // hundred rounds with a 20 ms sleep give about ten seconds before the test fails.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun unpaidOrderLoadsItsPageThenShowsTheOverlayAndFails() {
        open("api-password")
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/pay/order-1"))
        assertEquals(350, gateway.orders.getValue("order-1").amount)
        // An alert other than success must still be completed, so the page's script is not left
        // waiting.
        assertTrue(alert("Card number is invalid"))
        assertTrue(alertSuccess())
        waitFor { failures.get() == 1 }
        assertTrue((screen.requireView() as ViewGroup).getChildAt(1) is PaymentWaitingView)
        assertTrue(paidModes.isEmpty())
    }

    @Test
    fun paidOrderCallsTheSuccessCallbackOnceWithItsMode() {
        open("api-password")
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        // Marks the order paid with a lower-case status and a method the test expects to map to
        // myTMoney.
        gateway.orders.getValue("order-1").apply { status = "success"; paymentMethod = "MyT Money" }
        alertSuccess()
        waitFor { paidModes.isNotEmpty() }
        // A second success alert after the callback has run must not lead to a second callback.
        alertSuccess()
        val statusCheck = MIPS_Payment_Fragent::class.java.getDeclaredField("statusCheckExecutor").apply { isAccessible = true }
        // awaitTermination gives true only after the executor has been shut down and its tasks
        // have finished. The screen must therefore have shut it down within ten seconds, and the
        // list must still hold a single mode.
        assertTrue((statusCheck.get(screen) as ExecutorService).awaitTermination(10, TimeUnit.SECONDS))
        assertEquals(listOf(PaymentMode.myTMoney), paidModes)
        assertEquals(0, failures.get())
    }

    @Test
    fun rotationKeepsTheOrderAndTheCallbacks() {
        open("api-password")
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        // Destroys and recreates the activity. The fragment comes back as a new instance, found
        // below by its container id.
        host.recreate()
        screen = host.get().supportFragmentManager.findFragmentById(android.R.id.content) as MIPS_Payment_Fragent
        webView = (screen.requireView() as ViewGroup).getChildAt(0) as WebView
        // The recreated screen loads the order's page again in its new WebView.
        waitFor { shadowOf(webView).lastLoadedUrl != null }
        alertSuccess()
        // The callbacks given to the first getInstance call still reach this test's counter after
        // recreation.
        waitFor { failures.get() == 1 }
    }

    @Test
    fun refusedCredentialsLoadNothingAndFail() {
        open("wrong-password")
        waitFor { failures.get() == 1 }
        // After a refused call the screen loads no page, and it reports the failure once.
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
