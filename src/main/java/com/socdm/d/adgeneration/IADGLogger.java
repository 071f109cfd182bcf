package com.socdm.d.adgeneration;

import jp.obnotia.sscore.logger.SSCoreLogger;

/** Gives the SDK's logger; a host app may hand in its own. */
public interface IADGLogger {
   SSCoreLogger getLogger();
}
