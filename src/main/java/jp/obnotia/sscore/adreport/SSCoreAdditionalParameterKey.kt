package jp.obnotia.sscore.adreport

/** The values about the ad that a report sends, each under its parameter name. */
enum class SSCoreAdditionalParameterKey(val parameterName: String) {
    SDK_VERSION("sdk_version"), PLACEMENT_ID("placement_id"), ADNETWORK_NAME("adnetwork_name"), MOVIE_URL("movie_url"),
    VAST("vast"), CRID("crid"), ADNETWORK_ID("adnwid"), DSP_ID("dspid"), SEAT("seat"), ADOMAIN("adomain"),
}
