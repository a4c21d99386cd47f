/*
 * Inflates the main layout without a parent and looks up each view once by id, so callers use
 * typed fields instead of repeated findViewById calls. The layout root must be a FrameLayout, or
 * the cast in inflate throws.
 */
package com.milevel.parimatch_in.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.milevel.parimatch_in.R

// As view binding would generate it from activity_main.
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    val loader: View = root.findViewById(R.id.loader)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val tvLogUpdate: TextView = root.findViewById(R.id.tvLogUpdate)
    val webView: WebView = root.findViewById(R.id.webView)
    val loadScreen: View = root.findViewById(R.id.loadScreen)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
