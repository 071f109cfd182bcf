package com.fennoria.shared_core

import android.content.Context
import okhttp3.OkHttpClient
import org.koin.java.KoinJavaComponent

/** The app's HTTP client, one for all its requests (the app module's: the traffic stats count what it sends and gets). */
object MainOkHttpClientProvider {
    val provideOkHttpClient: OkHttpClient get() = KoinJavaComponent.get(OkHttpClient::class.java)
}

fun Context.asMainOkHttpClientProvider() = MainOkHttpClientProvider
