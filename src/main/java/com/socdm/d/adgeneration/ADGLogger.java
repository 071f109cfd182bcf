/*
 * One instance is created eagerly when the class loads, and every getLogger call returns the same
 * SSCoreLogger.
 */
package com.socdm.d.adgeneration;

import jp.obnotia.sscore.logger.SSCoreLogger;

/** The SDK's own logger, tagged "ADG". */
public final class ADGLogger implements IADGLogger {
   private static final ADGLogger INSTANCE = new ADGLogger();
   private final SSCoreLogger logger = new SSCoreLogger("ADG");

   public static ADGLogger getInstance() {
      return INSTANCE;
   }

   @Override
   public SSCoreLogger getLogger() {
      return logger;
   }
}
