package jp.obnotia.sscore.video.base

/** The ad's information mark: its text or icon (a local image), and the privacy page it opens. */
class SSCoreInfoContext(val privacyText: String, val privacyURL: String, val iconImage: String?, val libraryBundle: Any?)
