package jp.obnotia.sscore.video.base

/** The player's controls that lie over the video, as a measurement counts them. */
enum class SSCoreObstructionViewType { COUNT_DOWN_VIEW, CLOSE_BUTTON, IMARK_BUTTON, FOOTER_VIEW, SOUND_BUTTON }
