// Stand-in for ML Kit (com.google.mlkit, not served): the failure of an ML Kit task, with its code.
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val NOT_FOUND = 5
        const val UNAVAILABLE = 14
    }
}
