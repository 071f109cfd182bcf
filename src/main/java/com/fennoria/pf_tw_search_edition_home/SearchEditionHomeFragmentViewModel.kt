/*
 * Keeps an observed user, a message array that must be assigned before showNextMessage runs, and a
 * shown-message index that each call advances, wrapping to zero.
 */
package com.fennoria.pf_tw_search_edition_home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import twitter4j.User

class SearchEditionHomeFragmentViewModel(handle: SavedStateHandle) : ViewModel() {

    val user = MutableLiveData<User>()
    lateinit var messages: Array<String>
    var currentMessageIndex = MutableLiveData<Int>(-1)

    fun showNextMessage() {
        // A null value counts as -1, so the first call gives 0; with three messages the indexes
        // run 0, 1, 2, 0.
        var index = (currentMessageIndex.value ?: -1) + 1
        if (index >= messages.size) {
            index = 0
        }
        currentMessageIndex.value = index
    }
}
