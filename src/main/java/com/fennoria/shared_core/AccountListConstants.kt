package com.fennoria.shared_core

object AccountListConstants {
    /** A size in dp. */
    class IconSizeDip(val value: Int)

    /** The size of an account's picture in the account lists. */
    val ACCOUNT_LIST_ICON_SIZE_DIP = IconSizeDip(40)
}
