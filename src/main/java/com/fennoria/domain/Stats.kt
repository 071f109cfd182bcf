package com.fennoria.domain

import java.util.concurrent.atomic.AtomicInteger

/** The app's network use: how many connections are open. */
object Stats {
    val openConnections = AtomicInteger()

    /** Runs [block] as a use of a network connection. */
    suspend fun <T> useNetworkConnection(block: suspend () -> T): T {
        openConnections.incrementAndGet()
        try {
            return block()
        } finally {
            openConnections.decrementAndGet()
        }
    }
}
