package jp.obnotia.sscore.housevast.selection

/** What an end card shows: an image, or a web page. */
sealed interface HouseVASTEndCardSource {
    data class Image(val url: String, val width: Int?, val height: Int?) : HouseVASTEndCardSource

    data class WebView(val url: String) : HouseVASTEndCardSource
}
