// Stand-in for the Crashlytics crash-reporting kit: a kit object handed to Fabric.with, which only logs it.
package com.crashlytics.android;

public class Crashlytics {
}
