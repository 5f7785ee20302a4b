// Stand-in for the longevitysoft Android plist document: wraps a dd-plist root object.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSObject;

public class PList {
    private PListObject rootElement;

    public PList(NSObject root) {
        rootElement = PListObject.wrap(root);
    }

    public PListObject getRootElement() {
        return rootElement;
    }
}
