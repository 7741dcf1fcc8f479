package com.melrinex;

import android.app.Application;
import android.content.Context;

public class MelrinexApp extends Application {

  private static com.google.android.gms.b.e analytics;
  private static com.google.android.gms.b.m tracker;

  public static com.google.android.gms.b.m getTracker() {
      return tracker;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    analytics = com.google.android.gms.b.e.a((Context) this);
    tracker = analytics.a("UA-XXXXXXXX-X");
    tracker.a(true);
    tracker.c(false);
    tracker.b(true);
  }
}
