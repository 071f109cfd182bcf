package jp.obnotia.sscore.adrequest

import java.net.URL

/** Given by the host app: placements that are requested from their own URL where consent is asked. */
interface SSCoreAdhocPlacementResolving {
    fun useAdhoc(placementID: String): Boolean

    fun adhocURL(placementID: String): URL?
}
