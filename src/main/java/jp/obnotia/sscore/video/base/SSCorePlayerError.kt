package jp.obnotia.sscore.video.base

/** Why the player could not play the video. */
class SSCorePlayerError(val code: Code) {
    enum class Code(val value: Int) { PREPARE_FAILED(1), PLAYBACK_FAILED(2) }
}
