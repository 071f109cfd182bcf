/*
 * Checks that the view model starts its message rotation at index 0 and wraps to 0 after the last
 * message.
 */
package com.fennoria.pf_tw_search_edition_home

import androidx.lifecycle.SavedStateHandle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchEditionHomeFragmentViewModelTest {
    @Test
    fun messagesRunFromTheFirstAndWrapAfterTheLast() {
        val vm = SearchEditionHomeFragmentViewModel(SavedStateHandle())
        vm.messages = arrayOf("a", "b")
        // Three calls over two messages read the index after each call: 0, then 1, then back to 0.
        val shown = List(3) { vm.showNextMessage(); vm.currentMessageIndex.value }
        assertEquals(listOf(0, 1, 0), shown)
    }
}
