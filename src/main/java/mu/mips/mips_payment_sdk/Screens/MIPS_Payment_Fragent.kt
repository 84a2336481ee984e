/*
 * Hosts a payment page in a WebView and reports the outcome to the caller. getInstance fills the
 * order, merchant and callback fields. onCreateView then builds a RelativeLayout holding the
 * WebView and fetches the payment URL on a single-thread executor, loading it back on the main
 * thread. When the page raises a JavaScript alert reading "success", a waiting overlay is added
 * and the payment status is queried on a second executor. That query then invokes either the
 * success callback with the returned PaymentMode or the failure handler.
 */
package mu.mips.mips_payment_sdk.Screens

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import mu.mips.mips_payment_sdk.Models.Amount
import mu.mips.mips_payment_sdk.Models.MerchantCredentials
import mu.mips.mips_payment_sdk.Models.MerchantDetails
import mu.mips.mips_payment_sdk.Models.MipsNetworkUrls
import mu.mips.mips_payment_sdk.Models.PaymentMode
import mu.mips.mips_payment_sdk.Networking.NetworkAdaptor
import mu.mips.mips_payment_sdk.View.PaymentWaitingView

class MIPS_Payment_Fragent : Fragment() {
    private lateinit var webView: WebView

    private lateinit var merchantDetails: MerchantDetails
    private lateinit var credentials: MerchantCredentials
    private lateinit var amount: Amount
    private lateinit var orderID: String
    private val networkUrl: MipsNetworkUrls = MipsNetworkUrls.defaultUrls

    private var paymentWaitingView: PaymentWaitingView? = null
    private lateinit var callback: (PaymentMode) -> Unit
    private lateinit var failureHandler: () -> Unit

    private lateinit var rootLayout: RelativeLayout

    companion object {

        /**
         * Sets every lateinit field that onCreateView and the background tasks read, so a fragment
         * constructed any other way would throw on first access to them. The instance is retained,
         * so a configuration change such as rotation keeps these fields instead of recreating it.
         */
        fun getInstance(
            merchantDetails: MerchantDetails,
            credentials: MerchantCredentials, amount: Amount, orderID: String,
            successCallback: (PaymentMode) -> Unit, failureHandler: () -> Unit
        ): MIPS_Payment_Fragent {
            val frag = MIPS_Payment_Fragent()
            frag.amount = amount
            frag.orderID = orderID
            frag.credentials = credentials
            frag.merchantDetails = merchantDetails
            frag.callback = successCallback
            frag.failureHandler = failureHandler
            frag.retainInstance = true
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                // Every alert is confirmed so the page's script goes on. A null message is consumed
                // without any other action, and lowercasing makes the match case-insensitive, so
                // "SUCCESS" also triggers the status check.
                result?.confirm()
                val messageLowercase = message?.lowercase() ?: return true
                // The payment page signals completion through a "success" alert
                if (messageLowercase == "success") {
                    showWaitingScreen()
                    checkPaymentFromServer()
                }
                // Returning true tells the WebView the alert is handled here, so no default dialog
                // is shown for any message.
                return true
            }
        }

        // Views added to this layout later, such as the waiting overlay, are drawn above the
        // WebView because they are added after it.
        rootLayout = RelativeLayout(requireContext())
        webView.layoutParams =
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

        rootLayout.addView(webView)

        // The WebView must already be assigned here, because the task posted by startPayment reads
        // it on the main thread.
        startPayment()
        return rootLayout
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * Guards the success callback so it fires at most once, even if repeated success alerts start
     * several status checks.
     */
    private var isSuccessNotified = false
    @Synchronized
    private fun showSuccessPayment(mode: PaymentMode) {
        if (isSuccessNotified) return
        callback(mode)
        isSuccessNotified = true
    }

    private fun showCancelPayment() {
        failureHandler()
    }

    private fun checkPaymentFromServer() {
        // Each call shuts down the previous executor and replaces it with a fresh single-thread
        // pool. The returned pair's first value says whether payment succeeded, and its second,
        // asserted non-null on that path, is the PaymentMode.
        statusCheckExecutor.shutdown()
        statusCheckExecutor = Executors.newFixedThreadPool(1)
        statusCheckExecutor.submit {
            // background thread work
            val paymentStatusResult =
                NetworkAdaptor.checkPaymentStatus(networkUrl, merchantDetails, credentials, orderID)
            val success = paymentStatusResult.first
            if (!success) {
                showCancelPayment()
                statusCheckExecutor.shutdown()
                return@submit
            }
            showSuccessPayment(paymentStatusResult.second!!)
            statusCheckExecutor.shutdown()
        }
    }

    private fun showWaitingScreen() {
        // Posted through mainHandler so the view changes run on the main thread. Each call adds
        // another overlay on top of the WebView.
        mainHandler.post {
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            paymentWaitingView = PaymentWaitingView(requireContext())
            rootLayout.addView(paymentWaitingView, params)
        }
    }


    /**
     * These initialisers run when the fragment is constructed, before onCreateView, so
     * startPayment always has an executor to shut down.
     */
    private var urlFetchExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    private var statusCheckExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun startPayment() {
        // The previous pool stops accepting tasks before it is replaced. If getPaymentUrl returns
        // null, nothing is loaded and the failure handler is called.
        urlFetchExecutor.shutdown()
        urlFetchExecutor = Executors.newFixedThreadPool(1)
        urlFetchExecutor.submit {
            // background thread work
            val url = NetworkAdaptor.getPaymentUrl(networkUrl, merchantDetails, credentials, amount, orderID)
            url?.let {
                mainHandler.post {
                    webView.loadUrl(it.toString())
                }
            } ?: showCancelPayment()
            urlFetchExecutor.shutdown()
        }
    }
}
