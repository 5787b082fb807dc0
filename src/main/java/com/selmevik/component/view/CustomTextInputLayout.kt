/*
 * A TextInputLayout that reads a hintColor attribute from the CustomEditTexView styleable and maps
 * it to an HtmlColors value. That value is set as hintTextColor, while defaultHintTextColor is
 * always HtmlColors.hintColor.
 */
package com.selmevik.component.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.util.AttributeSet

import com.elluminatiinc.eservices.provider.R
import com.google.android.material.textfield.TextInputLayout
import com.elluminatiinc.eservices.provider.R.styleable as Styleables
import com.selmevik.util.HtmlColors

class CustomTextInputLayout : TextInputLayout {

    constructor(context: Context, attributeSet: AttributeSet): super(context,attributeSet){
        applyHintColors(context, attributeSet)
    }

    @SuppressLint("CustomViewStyleable")
    private fun applyHintColors(context: Context, attributeSet: AttributeSet) {
        val a: TypedArray = context.obtainStyledAttributes(
            attributeSet,
            Styleables.CustomEditTexView
        )
        // A missing attribute (-1) or an unmatched value falls through to else, so the hint color
        // is never left unset.
        val appHintColorIndex = a.getInteger(Styleables.CustomEditTexView_hintColor, -1)
        val textColor=when (appHintColorIndex) {
            context.resources.getInteger(R.integer.appTextColorDark) -> HtmlColors.bodyColor
            context.resources.getInteger(R.integer.appTextColorLight) -> HtmlColors.backgroundColor
            context.resources.getInteger(R.integer.appTextColorHint) ->  HtmlColors.hintColor
            context.resources.getInteger(R.integer.appTextColorDelete) -> HtmlColors.errorColor
            context.resources.getInteger(R.integer.appThemeColor) -> HtmlColors.titleColor
            else -> HtmlColors.hintColor
        }
        a.recycle()

        val colors =  intArrayOf(textColor)

        // The state set holds a single zero, which a ColorStateList treats as matching any state,
        // so each of these lists holds one constant color.
        defaultHintTextColor = ColorStateList(arrayOf(IntArray(1)), intArrayOf(
            HtmlColors.hintColor)
        )
        hintTextColor = ColorStateList(arrayOf(IntArray(1)), colors)
    }
}
