/*
 * Checks the payment waiting overlay. Its second child is a card whose column holds a logo image
 * above the message text. The overlay itself must consume touches so they do not reach the screen
 * underneath.
 */
package mu.mips.mips_payment_sdk.View

import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentWaitingViewTest {
    @Test
    fun showsTheCardWithLogoAndMessageAndBlocksTouches() {
        val view = PaymentWaitingView(RuntimeEnvironment.getApplication())
        // Child 0 sits behind the card, and the test only inspects the card's inner column.
        val column = (view.getChildAt(1) as CardView).getChildAt(0) as LinearLayout
        assertNotNull((column.getChildAt(0) as ImageView).drawable)
        assertEquals("Completing your\npayment\ndon’t press back\nbutton", (column.getChildAt(1) as TextView).text.toString())
        // dispatchTouchEvent returns true when the event is consumed. A down event at 10, 10 must
        // be taken by the overlay.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
    }
}
