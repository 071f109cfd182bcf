package jp.obnotia.sscore.housevast.player

/** What the user clicked in the player. */
enum class HouseVASTClickKind { VIDEO, LINK_TEXT, PMP, INSTALL, END_CARD_WEBVIEW, IMARK }
