// Stand-in for the longevitysoft Android plist node: wraps dd-plist dicts, arrays, integers and strings; any other kind is a plain OTHER node.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class PListObject {
    public enum Type { DICT, ARRAY, INTEGER, STRING, OTHER }

    private Type type;

    PListObject(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    static PListObject wrap(NSObject o) {
        if (o instanceof NSDictionary) {
            return new Dict((NSDictionary) o);
        } else if (o instanceof NSArray) {
            return new Array((NSArray) o);
        } else if (o instanceof NSNumber && ((NSNumber) o).isInteger()) {
            return new Integer(((NSNumber) o).intValue());
        } else if (o instanceof NSString) {
            return new String();
        }
        return new PListObject(Type.OTHER);
    }
}
