/*
 * A shared lifecycle observer that acts only on create, calling the two Rust hooks in a fixed
 * order; every other callback is empty.
 */
package vn.ixretor.vivoo.app;

import unnamed.LifecycleCallbacks;
import unnamed.LifecycleSource;

public final class WryLifecycleObserver implements LifecycleCallbacks {
   public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

   /**
    * No flag here limits these calls, so each create event reaches both hooks.
    */
   @Override
   public void onCreate(LifecycleSource owner) {
      Rust.onFirstActivityCreate();
      Rust.onFirstActivityCreateWry();
   }

   @Override
   public void onDestroy(LifecycleSource owner) {
   }

   @Override
   public void onPause(LifecycleSource owner) {
   }

   @Override
   public void onResume(LifecycleSource owner) {
   }

   @Override
   public void onStart(LifecycleSource owner) {
   }

   @Override
   public void onStop(LifecycleSource owner) {
   }
}
