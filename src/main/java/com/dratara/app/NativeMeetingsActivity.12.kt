package com.dratara.app

import android.app.Activity
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.SurfaceViewRenderer

class NativeMeetingsActivity : Activity() {
    private fun row(): LinearLayout = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

    private fun dialogContent(): LinearLayout = column().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }

    private fun text(value: String, size: Int, bold: Boolean = false): TextView = TextView(this).apply {
        text = value
        // The value is read as sp.
        textSize = size.toFloat()
        setTextColor(getColor(R.color.fronts_text))
        if (bold) { setTypeface(null, Typeface.BOLD) }
    }

    private fun field(key: NativeMeetingText.Key, limit: Int): EditText = EditText(this).apply {
        hint = t(key)
        // Repeats the hint so screen readers still announce the field once text hides the hint.
        contentDescription = t(key)
        isSingleLine = true
        // Assigning filters replaces any existing ones; the cap applies to typed and pasted text
        // alike.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
        setTextColor(getColor(R.color.fronts_text))
        inputType = InputType.TYPE_CLASS_TEXT
    }

    /**
     * Adds the button to parent before returning it, so callers must not add it again; a view that
     * already has a parent makes addView throw.
     */
    private fun button(parent: LinearLayout, key: NativeMeetingText.Key, action: () -> Unit): Button = Button(this).apply {
        text = t(key)
        isAllCaps = false
        // Keeps the tap target at least 48dp tall.
        minHeight = dp(48)
        setOnClickListener { action() }
        parent.addView(this)
    }

    // Holds a track's renderer and records which renderer lifecycle steps were entered and completed.
    private class RendererOwner(val track: VideoTrack) {
        var view: SurfaceViewRenderer? = null
        var constructorEntered = false
        var constructorReturned = false
        var initEntered = false
        var initReturned = false
        var addEntered = false
        var addReturned = false
        var releaseEntered = false
        var releaseReturned = false
        var removeEntered = false
        var removeReturned = false
    }
}
