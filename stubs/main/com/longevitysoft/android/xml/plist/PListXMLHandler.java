// Stand-in for the longevitysoft Android plist handler: holds the PList the parser made.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {
    PList plist;

    public PList getPlist() {
        return plist;
    }
}
