/*
 * Contract for running an action after a delay and returning a HouseVASTWatchdog handle for that
 * scheduled action.
 */
package jp.obnotia.sscore.housevast.engine;

public interface HouseVASTWatchdogScheduler {
  HouseVASTWatchdog schedule(
    long delay,
    Runnable action
  );
}
