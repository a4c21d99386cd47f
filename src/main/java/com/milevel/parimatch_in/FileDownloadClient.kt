/*
 * Retrofit endpoints, each returning a call for the raw response body of one fixed path on the
 * Retrofit base host: the APK, a version text, a stylesheet and a script.
 */
package com.milevel.parimatch_in

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

interface FileDownloadClient {

    @GET("/parimatch/in/parimatch.apk")
    fun downloadLastApk(): Call<ResponseBody?>?

    @GET("/parimatch/in/latest_version.txt")
    fun downloadLastVersionInfo(): Call<ResponseBody?>?

    @GET("/parimatch/in/assets/style.txt")
    fun downloadCSS(): Call<ResponseBody?>?

    @GET("/parimatch/in/assets/script.txt")
    fun downloadJS(): Call<ResponseBody?>?

}
