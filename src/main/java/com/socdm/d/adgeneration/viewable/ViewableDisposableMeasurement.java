/*
 * Wraps one Viewable so that its measurement starts at most once and, once stopped, stays stopped.
 * startMeasurement relays the wrapped viewable's events through a ViewableMeasurementRelay.
 * stopMeasurement hands the wrapped viewable to a StopMeasurementAction and then drops it, so
 * later start or stop calls find nothing to act on. The static helpers start a viewable with a
 * relay and forward a change to a listener, skipping a null listener.
 */
package com.socdm.d.adgeneration.viewable;

import jp.obnotia.sscore.type.Optional;

public final class ViewableDisposableMeasurement implements Viewable {
   /**
    * Becomes empty after stopMeasurement; from then on every ifPresent call here skips its work.
    */
   private Optional<Viewable> viewable;
   /**
    * Never reset, so a second start is ignored even after a stop.
    */
   private boolean started = false;

   // Measurement can only be started once per instance.
   @Override
   public void startMeasurement(OnViewableChangeListener onViewableChangeListener) {
      if (!this.started) {
         this.started = true;
         this.viewable.ifPresent(new ViewableMeasurementRelay(onViewableChangeListener));
      }

   }

   @Override
   public void stopMeasurement() {
      this.viewable.ifPresent(new StopMeasurementAction((byte)6));
      // Clearing the reference makes a repeated stop harmless, because ifPresent then finds
      // nothing.
      this.viewable = Optional.empty();
   }

   @Override
   public String toString() {
      return "ViewableDisposableMeasurement { " + this.viewable + " }";
   }

   public ViewableDisposableMeasurement(Viewable viewable) {
      this.viewable = Optional.of(viewable);
   }

   private static void startViewableMeasurement(OnViewableChangeListener listener, Viewable viewable) {
      viewable.startMeasurement(new ViewableMeasurementRelay(listener));
   }

   public static void beginViewableMeasurement(OnViewableChangeListener listener, Viewable viewable) {
      startViewableMeasurement(listener, viewable);
   }

   private static void notifyViewableChanged(OnViewableChangeListener listener, boolean viewable, String message) {
      // A null listener turns the notification into a no-op instead of a NullPointerException.
      if (listener != null) {
         listener.onViewableChanged(viewable, message);
      }

   }

   public static void reportViewableChanged(OnViewableChangeListener listener, boolean viewable, String message) {
      notifyViewableChanged(listener, viewable, message);
   }
}
