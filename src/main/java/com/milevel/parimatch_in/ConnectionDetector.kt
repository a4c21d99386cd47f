/*
 * Returns true only when an active network exists and reports itself connected.
 */
package com.milevel.parimatch_in

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {

    fun isNetworkAvailable(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
