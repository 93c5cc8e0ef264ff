/*
 * A TextView that only adds writing an Int as decimal text and blanking it to the empty string.
 */
package com.yy.mobile.channelpk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Shows the rank number as text over the animations.
 */
class RankNumView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : TextView(context, attrs) {

    fun setNum(num: Int) {
        text = num.toString()
    }

    fun clearNum() {
        text = ""
    }
}
