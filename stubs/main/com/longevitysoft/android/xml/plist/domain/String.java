// Stand-in for the longevitysoft Android plist string: marks a dd-plist NSString node (callers only test its type).
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {

    String() {
        super(Type.STRING);
    }
}
