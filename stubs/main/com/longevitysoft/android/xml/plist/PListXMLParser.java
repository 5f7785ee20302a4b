// Stand-in for the longevitysoft Android plist parser: hands the text to dd-plist and keeps the wrapped result in its handler.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.nio.charset.StandardCharsets;

public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(String xml) {
        try {
            handler.plist = new PList(PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
