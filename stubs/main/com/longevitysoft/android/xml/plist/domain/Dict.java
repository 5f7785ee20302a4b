// Stand-in for the longevitysoft Android plist dict: the wrapped entries of a dd-plist NSDictionary; an absent key gives null.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Map;

public class Dict extends PListObject {
    private Map<java.lang.String, PListObject> entries = new HashMap<>();

    Dict(NSDictionary dictionary) {
        super(Type.DICT);
        for (Map.Entry<java.lang.String, NSObject> entry : dictionary.entrySet()) {
            entries.put(entry.getKey(), wrap(entry.getValue()));
        }
    }

    public Array getConfigurationArray(java.lang.String key) {
        return (Array) entries.get(key);
    }

    public Integer getConfigurationInteger(java.lang.String key) {
        return (Integer) entries.get(key);
    }
}
