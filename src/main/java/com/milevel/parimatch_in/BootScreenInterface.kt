/*
 * Shows a view on each showView call until the first hideView call hides it; from then on both
 * calls leave the view unchanged.
 */
package com.milevel.parimatch_in

import android.view.View

class BootScreenInterface {

    private var firstStart = true

    fun showView(view: View){
        if(firstStart){
        view.visibility = View.VISIBLE
        }
    }

    fun hideView(view: View){
        if(firstStart){
            view.visibility = View.GONE
            firstStart = false
        }
    }
}
