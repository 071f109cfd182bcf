package com.fennoria.core_tw.util

import twitter4j.TwitterException

/** True when Twitter refused the credentials: 401, or error 32 (could not authenticate) or 89 (invalid token). */
fun TwitterException.isAuthenticationIssue(): Boolean = statusCode == 401 || errorCode == 32 || errorCode == 89
