package com.milevel.parimatch_in

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
