/*
 * Keeps the OAuth2 screen's state and challenge in SavedStateHandle so they survive process
 * recreation. State is stored as its Int rawValue and converted through State.fromInt on read.
 */
package com.fennoria.login_tw

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.fennoria.login_tw.OAuth2Activity.State

class OAuth2ActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {
    private val stateLiveData = handle.getLiveData("state", State.BeforeRequest.rawValue)
    var challenge: MutableLiveData<String> = handle.getLiveData("challenge", "")

    var state: State
        get() {
            // Falls back to BeforeRequest if the saved value is null.
            return State.fromInt(stateLiveData.value ?: State.BeforeRequest.rawValue)
        }
        set(newState) {
            stateLiveData.value = newState.rawValue
        }
}
