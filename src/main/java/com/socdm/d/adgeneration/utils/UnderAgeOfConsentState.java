/*
 * A tri-state flag where UNSPECIFIED stands apart from TRUE and FALSE.
 */
package com.socdm.d.adgeneration.utils;

public enum UnderAgeOfConsentState {
   TRUE,
   FALSE,
   UNSPECIFIED;
}
