/*
 * Routes analytics calls through a lazily created singleton. init configures the Flurry agent with
 * a context and key, and startSession and endSession bracket a Flurry session. logGameStat sends
 * one event name and its parameters to both Flurry and Answers, but only when
 * DigiloomApplication.IS_DEBUG is false. The other log methods always send to Flurry alone.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.cyvetro.digiloom.DigiloomApplication;

import java.util.HashMap;
import java.util.Map;

public class DigiloomGameStatistics {
    public static DigiloomGameStatistics instance = null;
    public final static String kFlurryPressMakeEventName = "Make Digiband";
    public final static String kFlurryFinishDigibandEventName = "Finish Digiband";
    public final static String kFlurryMakeDigibandIconEventName = "Make Digiband Icon";
    public final static String kFlurryProductActivated = "DigiloomActivation";
    public final static String kFlurryTutorialEventName = "Tutorial Event";
    public final static String kFlurryUnlockThemeByIAPEventName = "Unlock Theme By IAP";
    public final static String kFlurryUnlockThemeByCodeEventName = "Unlock Theme By Code";
    public final static String kFlurryGamePlayTimeEventName = "Game Play Time";
    public final static String kFlurryAppOpen = "AppOpenTime";
    public final static String kDIGILOOMFlurryKey = "YOUR_FLURRY_API_KEY";
    public static boolean isDebug;

    public static DigiloomGameStatistics getInstance() {
        if (instance == null) {
            instance = new DigiloomGameStatistics();
        }
        return instance;
    }

    public void init(Context context)
    {
        // configure Flurry
        new FlurryAgent.Builder().build(context, kDIGILOOMFlurryKey);
    }

    // on session start
    public void startSession(Context context)
    {
        FlurryAgent.onStartSession(context);
    }

    // on session end
    public void endSession(Context context)
    {
        FlurryAgent.onEndSession(context);
    }

    public void setLogEnabled(boolean b)
    {
        FlurryAgent.setLogEnabled(b);
    }

    // App OPEN TIME TRACKING EVENT
    public void logAppOpen()
    {
        FlurryAgent.logEvent(kFlurryAppOpen);
    }

    public void logProductActivation ()
    {
        FlurryAgent.logEvent(DigiloomGameStatistics.kFlurryProductActivated);
    }

    /**
     * playTime is sent as a decimal string under "play_time", because the Flurry parameter map
     * holds strings only.
     */
    public void logPlayTime (long playTime)
    {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("play_time", "" + playTime);
        FlurryAgent.logEvent(kFlurryGamePlayTimeEventName , articleParams);
    }

    public void logGameStat(String flurryEventName, HashMap<String, String> params)
    {
        // When debug mode is on, nothing is sent to either service.
        if (DigiloomApplication.IS_DEBUG == false)
        {

            // A null params map logs the bare event name to Flurry and, further down, an Answers
            // event with no attributes.
            if (params != null)
            {
              FlurryAgent.logEvent(flurryEventName, params);
            }
            else
            {
                FlurryAgent.logEvent(flurryEventName);
            }
            if (params != null)
            {
                logFabric(flurryEventName,params);
            }
            else
            {
                logFabric(flurryEventName,null);
            }
        }
    }
    /**
     * Copies every entry of parameters onto an Answers CustomEvent as a custom attribute, then
     * logs the event; a null map sends the name alone.
     */
    private void logFabric(String eventName,HashMap<String, String> parameters){
        CustomEvent paramsEvent = new CustomEvent(eventName);
        // add custom attributes to the event
        if (parameters != null)
        {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                paramsEvent.putCustomAttribute(entry.getKey(), entry.getValue());
            }
        }
        Answers.getInstance().logCustom(paramsEvent);
    }
}
