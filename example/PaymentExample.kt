/*
 * The library's example, with Robolectric as the Android host: a plain FragmentActivity opens the
 * payment screen for an order against the gateway stand-in (stubs/), plays the payment page's part
 * by raising its "success" alert, and prints what the host app sees. The stand-in answers unpaid.
 * Run it with: mvn -q test -Dtest=PaymentExample
 */
package example

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicReference
import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.Currency
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Screens.MIPS_Payment_Fragent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GatewayStandIn

@RunWith(RobolectricTestRunner::class)
class PaymentExample {
    @Test
    fun payForAnOrder() {
        val merchant = MerchantDetails("merchant-1", "entity-1", "operator-1", "operator-secret")
        val gateway = GatewayStandIn(merchant, "api-user", "api-password").start()
        MipsNetworkUrls.defaultUrls = gateway.urls
        val outcome = AtomicReference<String>()
        val screen = MIPS_Payment_Fragent.getInstance(merchant, MerchantCredentials("api-user", "api-password"),
            Amount(Currency.MAURITIAN_RUPEE, 450), "order-1001",
            { mode -> outcome.set("success callback ran with PaymentMode.$mode") },
            { outcome.set("failure handler ran") })
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val webView = (screen.requireView() as ViewGroup).getChildAt(0) as WebView
        val loaded = { shadowOf(webView).lastLoadedUrl }
        waitUntil { loaded() != null || outcome.get() != null }
        println("Payment page loaded: ${loaded()}")
        if (loaded() != null) webView.webChromeClient!!.onJsAlert(webView, loaded(), "success", null)
        waitUntil { outcome.get() != null }
        println("Host app: ${outcome.get()}")
        gateway.stop()
    }

    private fun waitUntil(condition: () -> Boolean) {
        while (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }
}
