/*
 * A TextView that maps two integer attributes from the CustomTexView styleable to colors. One sets
 * the text color, and the other replaces the background with a tinted copy of a shared button
 * shape. Values that match no resource leave the text color or the background unchanged.
 */
package com.selmevik.component.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources

import com.elluminatiinc.eservices.provider.R
import com.elluminatiinc.eservices.provider.R.styleable as Styleables
import com.selmevik.util.HtmlColors

class CustomTextView : TextView {
    constructor(context: Context, attributes: AttributeSet): super(context, attributes){
        applyStyledAttributes(context, attributes)
    }

    private fun setButtonBackground(context: Context, color: Int) {
        // mutate() gives this view its own drawable state, so setColor does not recolor other
        // views that use the same resource. The cast throws if the resource is missing or is not a
        // GradientDrawable.
        val buttonBackground =
            AppCompatResources.getDrawable(context, R.drawable.shape_custom_button)?.mutate() as GradientDrawable
        buttonBackground.setColor(color)
        background = buttonBackground
    }

    @SuppressLint("CustomViewStyleable")
    private fun applyStyledAttributes(context: Context, attributeSet: AttributeSet) {
        val a: TypedArray = context.obtainStyledAttributes(
            attributeSet,
            Styleables.CustomTexView
        )
        val appTextColorIndex = a.getInteger(Styleables.CustomTexView_textColor, -1)
        val appBackColorIndex = a.getInteger(Styleables.CustomTexView_backGroundColor, -1)

        // The value is null when nothing matches, including the -1 default, and then setTextColor
        // is skipped.
        val color: Int? = when (appTextColorIndex) {
            context.resources.getInteger(R.integer.appTextColorDark) -> HtmlColors.bodyColor
            context.resources.getInteger(R.integer.appTextColorLight) -> HtmlColors.backgroundColor
            context.resources.getInteger(R.integer.appTextColorHint) -> HtmlColors.hintColor
            context.resources.getInteger(R.integer.appTextColorDelete) -> HtmlColors.errorColor
            context.resources.getInteger(R.integer.appThemeColor) -> HtmlColors.titleColor
            context.resources.getInteger(R.integer.appColorTransparent) -> Color.TRANSPARENT
            context.resources.getInteger(R.integer.appThemeButtonColor) -> HtmlColors.accentColor
            context.resources.getInteger(R.integer.appThemeButtonTextColor) -> HtmlColors.toolbarColor
            else -> null
        }
        if(color!=null){
            setTextColor(color)
        }
        // Only three background values are recognized. Even the transparent case installs the
        // button shape, filled with a transparent color, in place of the existing background.
        when (appBackColorIndex) {
            context.resources.getInteger(R.integer.appThemeButtonColor) -> setButtonBackground(context, HtmlColors.accentColor)
            context.resources.getInteger(R.integer.appColorTransparent) -> setButtonBackground(context, Color.TRANSPARENT)
            context.resources.getInteger(R.integer.appThemeColor) -> setButtonBackground(context, HtmlColors.titleColor)
        }
        a.recycle()
    }
}
