/*
 * Holds the "apc" VAST extension: end cards, landing page URL, link text and an optional resource
 * end card.
 */
package jp.obnotia.sscore.vast.model

/**
 * Type is fixed to "apc"; service, adnw and elements pass through to Extension.
 */
data class APCExtension(
  val endCards: List<EndCard> = emptyList(),
  val lpUrl: String? = null,
  val linkText: String? = null,
  val resourceEndCard: EndCard? = null,
  override val service: String? = null,
  override val adnw: String? = null,
  override val elements: List<VastExtensionElement> = emptyList()
) : Extension(
  type = "apc",
  service = service,
  adnw = adnw,
  elements = elements
) {
  companion object
}
