package com.fennoria.domain_fediverse

/** Who sees a Misskey note: everyone, the home timelines only, the followers, the users it names. */
enum class MkyVisibilityType(val rawValue: String) {
    Public("public"),
    Home("home"),
    Followers("followers"),
    Specified("specified"),
    ;

    companion object {
        /** The visibility of that value; Public for one it does not know. */
        fun fromValue(value: String) = entries.firstOrNull { it.rawValue == value } ?: Public
    }
}
