// Stand-in for twitter4j's Media of the v2 API (not in twitter4j-core 4.0.7, the served version):
// a post's media item with the members the app reads.
package twitter4j

class Media(val type: String, val url: String?, val previewImageUrl: String?, val variants: List<Variant>) {
    class Variant(val bitRate: Int?, val contentType: String, val url: String)
}
