/*
 * Shows a row of one-character EditTexts for entering a one-time code, inside a RelativeLayout.
 * Spacing and margins are read from XML attributes at construction. The items are inflated only
 * after the first global layout pass sets laidOut, and setItemCount rebuilds them; before that
 * pass it only stores the count. Each item's id is its 1-based position, its EditText carries the
 * same number as its tag, and items are chained with END_OF rules. A text watcher on each field
 * moves focus forward on one character and back when the field is emptied, and getOtpText joins
 * all fields in child order.
 */
package com.selmevik.component.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.styleable as Styleables
import com.selmevik.util.UiHelper

class CustomOTPView(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    /**
     * Number of fields; setItemCount only accepts 4 through 8.
     */
    private var itemCount: Int = 4
    private var itemSpacing: Int = 0
    private var marginStart: Int = 0
    private var marginEnd: Int = 0
    private var marginTop: Int = 0
    private var marginBottom: Int = 0
    private lateinit var inflater: LayoutInflater
    private lateinit var treeObserver: ViewTreeObserver
    private val defaultItemSpacing: Float = 5f
    private val defaultMarginStart: Float = 8f
    private val defaultMarginTop: Float = 5f
    private val defaultMarginEnd: Float = 8f
    private val defaultMarginBottom: Float = 5f
    /**
     * Read while items are built, so it must be set before the first layout pass or before
     * setItemCount.
     */
    var hintEnable: Boolean = false
    /**
     * When true, field widths are derived from the screen width; setItemCount overwrites it,
     * making it true only for counts above 4.
     */
    var dynamicSize: Boolean = false
    var onEditorActionDoneListener : TextView.OnEditorActionListener?=null
    val tagList = Array(2) { Unit }
    init {
        this.initAttributes(context, attributeSet, 0)
    }

    /**
     * Declared after the init block, so its initializer runs after initAttributes; the layout
     * listener only reads it on later layout passes, where it already holds false or true.
     */
    private var laidOut = false

    private fun initAttributes(context: Context, attrs: AttributeSet, defStyle: Int) {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        treeObserver = viewTreeObserver
        treeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Build the items once, after the first layout pass
                if (!laidOut) {
                    laidOut = true
                    rebuildItems()
                }
            }
        })
        // defStyle fills both the default style attribute and the default style resource, and init
        // always passes 0.
        val typedArray = context.obtainStyledAttributes(attrs, Styleables.CustomOTPView, defStyle, defStyle)

        // Attribute values arrive in pixels; the defaults are dp values converted to pixels.
        this.itemSpacing = typedArray.getDimension(Styleables.CustomOTPView_otpItemSpacing, UiHelper.dpToPx(context, defaultItemSpacing)).toInt()
        this.marginStart = typedArray.getDimension(Styleables.CustomOTPView_otpMarginStart, UiHelper.dpToPx(context, defaultMarginStart)).toInt()
        this.marginEnd = typedArray.getDimension(Styleables.CustomOTPView_otpMarginEnd, UiHelper.dpToPx(context, defaultMarginEnd)).toInt()
        this.marginTop = typedArray.getDimension(Styleables.CustomOTPView_otpMarginTop, UiHelper.dpToPx(context, defaultMarginTop)).toInt()
        this.marginBottom = typedArray.getDimension(Styleables.CustomOTPView_otpMarginBottom, UiHelper.dpToPx(context, defaultMarginBottom)).toInt()

        typedArray.recycle()

    }

    /**
     * @param count Pass count of otp edit text to display between 4 and 8
     */
    fun setItemCount (count: Int?) {
        // A null count becomes 4, and an out-of-range value keeps the previous count; for example,
        // setItemCount(10) after setItemCount(6) keeps 6 and still rebuilds.
        var newCount = 4
        if (count != null) {
            newCount = count
        }
        if (4 <= newCount && 8 >= newCount) {
            this.itemCount = newCount
        }
        // Based on the stored count, not the requested one.
        dynamicSize = itemCount > 4
        rebuildItems()

    }
    /**
     * @return OTP as a String
     */
    fun getOtpText(): String {
        var text = ""
        // Children are added in position order, so child order is digit order; empty fields add
        // nothing, so fields holding 1, nothing, 3 and 4 give "134".
        for (i in 0 until childCount) {
            val inputEditText =
                ((getChildAt(i) as LinearLayout).getChildAt(0) as EditText)
            text += inputEditText.text.toString()
        }
        return text
    }

    @SuppressLint("InflateParams")
    private fun rebuildItems() {

        if (!laidOut) {
            return
        }
        // Removing the old items discards any text already typed.
        removeAllViews()
        for (i in 0 until itemCount) {
            // The item's root must be a LinearLayout whose first child is the EditText; the casts
            // here, in getOtpText and in focusItem depend on this layout.
            val inputTextLayout = inflater.inflate(R.layout.item_otp, null)
            // Ids run from 1 to itemCount, and the END_OF and ALIGN_TOP rules below refer to these
            // ids.
            inputTextLayout.id = (i + 1)

            val inputEditText =
                inputTextLayout.findViewById<EditText>(R.id.etOtp)
            // The tag is an Int position that OtpTextWatcher matches on.
            inputEditText.tag = inputTextLayout.id
            if (hintEnable)
                inputEditText.hint = "*"
            // apply margin to the EditText
            val params = (inputEditText.layoutParams as LinearLayout.LayoutParams).apply {
                setMargins(
                    marginStart,
                    marginTop,
                    marginEnd,
                    marginBottom
                )
            }
            inputEditText.layoutParams.apply {
                inputEditText.layoutParams = params
            }

            // Worked width with screen 1080 px, 6 items, 20 px start and end margins and 12 px
            // spacing: margins 240, spacing 72, size (1080-72-240)/6 = 128; parent padding of
            // 40+40 gives (1000-312)/6 = 114 after integer division.
            val totalMargin = ((marginStart + marginEnd) * itemCount)
            var totalSpacing = (itemSpacing * itemCount)
            var totalWidth = resources.displayMetrics.widthPixels
            var size = 0
            // Dynamic Width of otp EditText size
            if (dynamicSize) {
                // Only the direct parent's padding is subtracted, and only when that parent is a
                // LinearLayout or RelativeLayout.
                if (parent is LinearLayout) {
                    totalWidth -= (parent as LinearLayout).run {
                        paddingStart + paddingEnd
                    }
                } else if (parent is RelativeLayout) {
                    totalWidth -= (parent as RelativeLayout).run {
                        paddingStart + paddingEnd
                    }
                }
                size = (totalWidth - totalSpacing - totalMargin) / itemCount
                inputEditText.layoutParams.apply {
                    width = size
                }
            }
            // Static size width of otp EditText
            else
                inputEditText.layoutParams.apply {
                    width = context.resources.getDimension(R.dimen.dimen_otp_size).toInt()
                }
            // Create EditText layout params
            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            // Every item is top-aligned with item 1.
            layoutParams.addRule(ALIGN_TOP, 1)

            //To place next EditText after the previous EditText
            if (i != 0) {
                // The item at index i is placed after the one whose id is i, which is the previous
                // item, with itemSpacing as the gap.
                layoutParams.addRule(END_OF, i)
                layoutParams.leftMargin = itemSpacing
            }
            //Execute done action on last digit
            if (itemCount - 1 == i) {
                inputEditText.imeOptions = EditorInfo.IME_ACTION_DONE
                // The listener is read at build time; assigning it later has no effect until the
                // next rebuild.
                inputEditText.setOnEditorActionListener(onEditorActionDoneListener)
            }
            else{
                inputEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
            }

            // Add textChange listener to the EditText to detect text change
            inputEditText.addTextChangedListener(OtpTextWatcher(inputEditText))

            addView(inputTextLayout, layoutParams)

        }
    }

    /*Move the focus to the item at the given 1-based position*/
    private fun focusItem(position: Int) {
        // Converts the 1-based position to a child index; position 0 and positions past the last
        // child do nothing, so focusItem(5) with 4 items is a no-op.
        val nextItem = position - 1

        val maxItem = childCount - 1
        if (nextItem <= maxItem && nextItem != -1) {
            val inputTextLayout = getChildAt(nextItem) as LinearLayout
            val inputEditText = inputTextLayout.getChildAt(0) as EditText
            inputEditText.requestFocus()
        }
    }

    private inner class OtpTextWatcher(private val editText: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Trimming makes a field holding only whitespace count as empty.
            val otp = s.toString().trim()
            // Focus moves forward only on exactly one character, so pasting several characters
            // moves nothing; the first field never moves back, and the last field never moves
            // forward.
            when (editText.tag) {
                1 -> {
                    if (otp.length == 1) {
                        focusItem(2)
                    }
                }
                2 -> {
                    if (otp.length == 1) {
                        focusItem(3)
                    } else if (otp.isEmpty()) {
                        focusItem(1)
                    }
                }
                3 -> {
                    if (otp.length == 1) {
                        focusItem(4)
                    } else if (otp.isEmpty()) {
                        focusItem(2)
                    }
                }
                4 -> {
                    if (otp.length == 1) {
                        focusItem(5)
                    } else if (otp.isEmpty()) {
                        focusItem(3)
                    }
                }
                5 -> {
                    if (otp.length == 1) {
                        focusItem(6)
                    } else if (otp.isEmpty()) {
                        focusItem(4)
                    }
                }
                6 -> {
                    if (otp.length == 1) {
                        focusItem(7)
                    } else if (otp.isEmpty()) {
                        focusItem(5)
                    }
                }
                7 -> {
                    if (otp.length == 1) {
                        focusItem(8)
                    } else if (otp.isEmpty()) {
                        focusItem(6)
                    }
                }
                8 -> if (otp.isEmpty()) {
                    focusItem(7)
                }

            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }


}
