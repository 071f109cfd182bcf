/*
 * Holds verification entries as an Extension whose type is fixed to "AdVerifications".
 */
package jp.obnotia.sscore.vast.model

data class AdVerifications(
  val verifications: List<VerificationExtension> = emptyList()
) : Extension(
  type = "AdVerifications"
) {
  companion object
}
