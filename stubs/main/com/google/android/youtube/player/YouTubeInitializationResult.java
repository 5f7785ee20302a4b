// Stand-in for the YouTube Android Player API's service check result: SUCCESS, or SERVICE_MISSING when the YouTube app is absent.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
