/*
 * A Switch that, when inflated, sets its text color from a textColor attribute in the
 * CustomSwitchView styleable. It then tints the thumb and the track separately for the checked and
 * unchecked states. The only constructor takes a non-null AttributeSet, so the view is built from
 * XML attributes.
 */
package com.selmevik.component.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Switch

import androidx.core.graphics.drawable.DrawableCompat

import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.styleable as Styleables
import com.selmevik.util.HtmlColors

class CustomSwitch : Switch {

    constructor(context: Context, attributeSet: AttributeSet): super(context,attributeSet){
        applyStyledColors(context, attributeSet)
    }

    @SuppressLint("CustomViewStyleable")
    private fun applyStyledColors(context: Context, attributeSet: AttributeSet) {
        val a: TypedArray = context.obtainStyledAttributes(
            attributeSet,
            Styleables.CustomSwitchView
        )
        // When the attribute is missing, -1 is read. If -1 or any other value matches none of the
        // integer resources below, the text color is left as it was.
        val appTextColorIndex = a.getInteger(Styleables.CustomSwitchView_textColor, -1)

        // Branches are tried top to bottom and the first equal value wins, so if two of these
        // resources share a value, only the earlier color is used.
        when (appTextColorIndex) {
            context.resources.getInteger(R.integer.appTextColorDark) -> setTextColor(HtmlColors.bodyColor)
            context.resources.getInteger(R.integer.appTextColorLight) -> setTextColor(HtmlColors.backgroundColor)
            context.resources.getInteger(R.integer.appTextColorHint) -> setTextColor(HtmlColors.hintColor)
            context.resources.getInteger(R.integer.appTextColorDelete) -> setTextColor(HtmlColors.errorColor)
            context.resources.getInteger(R.integer.appThemeColor) -> setTextColor(HtmlColors.titleColor)
        }

        // Recycled once the attribute has been read, and the array is not used again after this.
        a.recycle()
        // A ColorStateList picks the first state set that matches. A negative attribute id means
        // that state must be absent, so the first row covers the unchecked switch.
        var states: Array<IntArray> = arrayOf(
            intArrayOf(-android.R.attr.state_checked),  // unchecked
            intArrayOf(android.R.attr.state_checked)  // checked
        )
        var colors = intArrayOf(
            Color.parseColor("#ECECEC"),  // unchecked
            Color.BLACK // checked
        )
        DrawableCompat.setTintList(
            DrawableCompat.wrap(thumbDrawable),
            ColorStateList(states, colors)
        )
        states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),  // unchecked
            intArrayOf(android.R.attr.state_checked)  // checked
        )
        colors = intArrayOf(
            Color.DKGRAY,  // unchecked
            Color.BLACK // checked
        )
        // The track uses the same state order as the thumb, but its unchecked color is dark gray.
        DrawableCompat.setTintList(
            DrawableCompat.wrap(trackDrawable),
            ColorStateList(states, colors)
        )
    }
}
