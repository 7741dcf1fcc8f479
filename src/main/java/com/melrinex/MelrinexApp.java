/*
 * Creates one app-wide analytics tracker when the application process starts and keeps it in
 * static fields; getTracker returns null until onCreate has run.
 */
package com.melrinex;

import android.app.Application;

public class MelrinexApp extends Application {

  private static com.google.android.gms.analytics.GoogleAnalytics analytics;
  private static com.google.android.gms.analytics.Tracker tracker;

  public static com.google.android.gms.analytics.Tracker getTracker() {
      return tracker;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
    tracker = analytics.newTracker("UA-XXXXXXXX-X");
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(false);
    tracker.enableAutoActivityTracking(true);
  }
}
