/*
 * A full-screen overlay shown while a payment completes: a translucent black layer covers the
 * parent, with a centred white card holding the logo above a warning text. Everything is built in
 * code in init, and the view takes all touches so the content underneath cannot be used.
 */
package mu.mips.mips_payment_sdk.View

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import mu.mips.mips_payment_sdk.R

class PaymentWaitingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Black Overlay
        val blackOverlay = View(context).apply {
            setBackgroundColor(Color.BLACK)
            // At 0.8 alpha the overlay dims what lies beneath rather than hiding it.
            alpha = 0.8f
        }
        val overlayLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // It is added first, so it is drawn beneath the card.
        addView(blackOverlay, overlayLayoutParams)

        // Card View
        val whiteCard = CardView(context).apply {
            setCardBackgroundColor(Color.WHITE)
            radius = 16f
        }
        // 500 by 500 is in raw pixels, not dp, so the card's physical size changes with screen
        // density.
        val cardLayoutParams = LayoutParams(500, 500).apply {
            gravity = Gravity.CENTER
        }


        // Inner Vertical Layout
        val verticalLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // ImageView
        val imageView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                410, 130 // Width and height in pixels
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            setImageResource(R.drawable.mips_logo)
        }

        // TextView
        val textView = TextView(context).apply {
            text = "Completing your\npayment\ndon’t press back\nbutton"
            textSize = 18f
            gravity = Gravity.CENTER_HORIZONTAL
            setTextAlignment(TEXT_ALIGNMENT_CENTER)
            maxLines = 20
            setTextColor(Color.BLACK)
        }


        // Add ImageView and TextView to Layout
        verticalLayout.apply {
            addView(imageView)
            addView(textView)
        }

        whiteCard.addView(verticalLayout)

        // Add CardView to Root FrameLayout
        addView(whiteCard, cardLayoutParams)

        // Consume touches so the content behind stays blocked
        isClickable = true
        isFocusable = true
        // Returning true only for ACTION_OUTSIDE passes other events on to the default handling,
        // which consumes them because isClickable is set.
        setOnTouchListener { _, event ->
            event.action == MotionEvent.ACTION_OUTSIDE
        }
    }
}
