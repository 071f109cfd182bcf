package com.fennoria.pf_api

/** A pane that searches: [searchText] is what it looks for. */
interface SearchTimelineFragmentInterface {
    val searchText: String?
}
