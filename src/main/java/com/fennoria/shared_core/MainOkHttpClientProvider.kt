package com.fennoria.shared_core

import android.content.Context
import okhttp3.OkHttpClient

/** The app's HTTP client, one for all its requests. */
object MainOkHttpClientProvider {
    val provideOkHttpClient by lazy { OkHttpClient() }
}

fun Context.asMainOkHttpClientProvider() = MainOkHttpClientProvider
