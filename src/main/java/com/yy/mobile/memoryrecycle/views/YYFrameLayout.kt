package com.yy.mobile.memoryrecycle.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Open FrameLayout subclass with no added behaviour; a null context throws NullPointerException
 * through !! at construction.
 */
open class YYFrameLayout(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
    : FrameLayout(context!!, attrs, defStyleAttr)
