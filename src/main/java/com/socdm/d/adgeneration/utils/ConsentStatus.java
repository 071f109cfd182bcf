/*
 * Three consent states: accepted, denied, or left unspecified.
 */
package com.socdm.d.adgeneration.utils;

public enum ConsentStatus {
   ACCEPTED,
   DENIED,
   UNSPECIFIED;
}
