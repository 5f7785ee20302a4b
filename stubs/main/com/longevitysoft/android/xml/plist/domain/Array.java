// Stand-in for the longevitysoft Android plist array: the wrapped items of a dd-plist NSArray, in order.
package com.longevitysoft.android.xml.plist.domain;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {
    private List<PListObject> items = new ArrayList<>();

    Array(NSArray array) {
        super(Type.ARRAY);
        for (NSObject item : array.getArray()) {
            items.add(wrap(item));
        }
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<PListObject> iterator() {
        return items.iterator();
    }
}
