package com.welbera.androidiptv.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** A small status icon. */
class IconView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
