/*
 * Pins the static helpers of Optional, which accept either an Optional or a plain value, and looks
 * at only one level of wrapping. Also pins the rule that a Result succeeds exactly when its error
 * is null, whatever data it carries.
 */
package jp.obnotia.sscore.type

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OptionalResultTest {
    @Test
    fun unwrapThrowsNotPresentWhereMaybeAndOrElseFallBack() {
        val empty = Optional.empty<String>()
        assertEquals(Optional.NotPresentException::class.java, runCatching { empty.unwrap() }.exceptionOrNull()?.javaClass)
        assertEquals(Optional.NotPresentException::class.java, runCatching { Optional.unwrap<String>(null) }.exceptionOrNull()?.javaClass)
        assertEquals("a", Optional.unwrap<String>(Optional.of("a")))
        assertNull(Optional.maybe<String>(empty))
        assertEquals("b", Optional.orElse(empty, "b"))
        assertEquals(7, Optional.orElse(7, 8)) // a plain value is returned as it is
        assertTrue(Optional.isPresent(Optional.of(Optional.empty<String>()))) // only one level is looked at
    }

    @Test
    fun successIsDecidedByTheErrorAlone() {
        val seen = mutableListOf<Any?>()
        // success() carries no data, so onSuccess receives null and onFailure is skipped.
        Result.success<String, Exception>().onSuccess { seen += it }.onFailure { seen += "failure" }
        assertEquals(listOf<Any?>(null), seen)
        // A failure built with a null error still counts as a success.
        assertTrue(Result.failure<String, Exception>(null).isSuccess)
        val both = Result("data", IllegalStateException("e"))
        assertFalse(both.isSuccess)
        // With both data and an error set, only onFailure runs.
        both.onSuccess { seen += it }.onFailure { seen += it!!.message }
        assertEquals(listOf<Any?>(null, "e"), seen)
    }
}
