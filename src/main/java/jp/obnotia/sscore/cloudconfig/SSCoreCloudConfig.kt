package jp.obnotia.sscore.cloudconfig

/** The SDK's settings that its server gives: the countries where consent is asked. */
class SSCoreCloudConfig(val euCountryCodes: EUCountryCodes) {

    /** ISO 3166-1 alpha-2 codes. */
    class EUCountryCodes(private val codes: List<String>) {
        fun codes(): List<String> = codes
    }
}
