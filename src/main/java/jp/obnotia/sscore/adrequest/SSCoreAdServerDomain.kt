package jp.obnotia.sscore.adrequest

/**
 * The ad server that the host app requests ads from: a host name, with a port if any, for HTTPS;
 * a value with its own scheme ("http://host:port") is used as it is.
 */
class SSCoreAdServerDomain(val value: String) {
    override fun toString() = value
}
