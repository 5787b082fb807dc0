/*
 * A TabLayout that, when constructed, gives tab text the bodyColor while a tab is selected and the
 * hintColor otherwise.
 */
package com.selmevik.component.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.HorizontalScrollView

import com.google.android.material.tabs.TabLayout

import com.selmevik.util.HtmlColors

class CustomTab : TabLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyTabColors()
    }

    private fun applyTabColors() {
        setTabTextColors(
            createTabColorStateList(
                HtmlColors.hintColor,
                HtmlColors.bodyColor
            )
        )
    }

    /**
     * Tint method.
     *
     * @param defaultColor  Color.
     * @param selectedColor Selected color.
     * @return ColorStateList for the tab selection states.
     */
    private fun createTabColorStateList(defaultColor: Int, selectedColor: Int): ColorStateList {
        // Order matters here: EMPTY_STATE_SET matches every state, so it has to come after the
        // selected set to act as the fallback.
        val states = arrayOf(
            HorizontalScrollView.SELECTED_STATE_SET,
            HorizontalScrollView.EMPTY_STATE_SET
        )
        val colors = intArrayOf(
            selectedColor,
            defaultColor
        )
        return ColorStateList(states, colors)
    }
}
