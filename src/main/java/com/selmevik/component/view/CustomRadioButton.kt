/*
 * Sets this radio button's text color from an integer attribute in the CustomSwitchView styleable,
 * comparing it with app integer resources and mapping each match to an HtmlColors value. It then
 * tints the button light gray when unchecked and black when checked. Everything happens once, at
 * construction.
 */
package com.selmevik.component.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.RadioButton
import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.styleable as Styleables
import com.selmevik.util.HtmlColors

class CustomRadioButton(
    context: Context, attributeSet: AttributeSet
) :
    RadioButton(context, attributeSet) {
    init {
        applyTextColorStyle(context, attributeSet)
    }

    @SuppressLint("CustomViewStyleable")
    private fun applyTextColorStyle(context: Context, attributeSet: AttributeSet) {
        val array = context.obtainStyledAttributes(attributeSet, Styleables.CustomSwitchView)

        // -1 is the value when the attribute is absent; a code that matches no resource leaves the
        // text color from XML or the theme unchanged. The array is recycled right away because
        // only this integer is needed.
        val textColorCode = array.getInteger(Styleables.CustomSwitchView_textColor, -1)
        array.recycle()
        // The branches are tried in order, so if two resources share a value the first match wins.
        if (textColorCode == context.resources.getInteger(R.integer.appTextColorDark)) {
            setTextColor(HtmlColors.bodyColor)
        } else if (textColorCode == context.resources.getInteger(R.integer.appTextColorLight)) {
            setTextColor(HtmlColors.backgroundColor)
        } else if (textColorCode == context.resources.getInteger(R.integer.appTextColorHint)) {
            setTextColor(HtmlColors.hintColor)
        } else if (textColorCode == context.resources.getInteger(R.integer.appTextColorDelete)) {
            setTextColor(HtmlColors.errorColor)
        } else if (textColorCode == context.resources.getInteger(R.integer.appThemeColor)) {
            setTextColor(HtmlColors.titleColor)
        }


        // A negative state id means "state not set"; the entries are matched in order, so the
        // unchecked color applies whenever checked is absent.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            Color.LTGRAY,
            Color.BLACK
        )
        val colorStateList = ColorStateList(states, colors)
        buttonTintList = colorStateList
    }

}
