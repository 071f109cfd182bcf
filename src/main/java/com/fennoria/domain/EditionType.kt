/*
 * Lists the app editions and derives feature flags from them, each flag being a plain comparison
 * on the constant, so Full turns on every has…Support flag except hasタイッツーSupport.
 */
package com.fennoria.domain

enum class EditionType {
    Full,
    Light,
    ついぺんリサーチ,
    ぞーぺん,
    たいぺん;

    val isFull: Boolean
        get() = this == Full

    val isLight: Boolean
        get() = this == Light

    @Suppress("PropertyName")
    val isついぺんリサーチ: Boolean
        get() = this == ついぺんリサーチ

    @Suppress("PropertyName")
    val isぞーぺん: Boolean
        get() = this == ぞーぺん

    @Suppress("PropertyName")
    val isたいぺん: Boolean
        get() = this == たいぺん

    val isぞーぺんorFull: Boolean
        get() = this == Full || this == ぞーぺん

    @Suppress("PropertyName")
    val hasタイッツーSupport: Boolean
        get() = this == たいぺん

    val isついぺんリサーチOrFull: Boolean
        get() = this == ついぺんリサーチ || isFull

    /**
     * Fediverse and Bluesky share this one rule, so changing isぞーぺんorFull changes both.
     */
    val hasFediverseSupport: Boolean
        get() = isぞーぺんorFull

    val hasBlueskySupport: Boolean
        get() = isぞーぺんorFull

    /**
     * True for Full, ついぺんリサーチ and Light; ぞーぺん and たいぺん get false.
     */
    val hasTwitterSupport: Boolean
        get() = this == Full || isついぺんリサーチ || isLight
}
