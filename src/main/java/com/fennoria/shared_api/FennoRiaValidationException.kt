package com.fennoria.shared_api

/** What the user entered is not valid; [message] tells why. */
class FennoRiaValidationException(message: String) : Exception(message)
