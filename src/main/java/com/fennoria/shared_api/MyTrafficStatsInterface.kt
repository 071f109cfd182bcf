/*
 * Exposes an OkHttp interceptor as a function from the call chain to its response.
 */
package com.fennoria.shared_api

import okhttp3.Interceptor
import okhttp3.Response

interface MyTrafficStatsInterface {
    val interceptor: (Interceptor.Chain) -> Response
}
