// Stand-in for the longevitysoft Android plist integer: the value of an integer dd-plist NSNumber.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private java.lang.Integer value;

    Integer(java.lang.Integer value) {
        super(Type.INTEGER);
        this.value = value;
    }

    public java.lang.Integer getValue() {
        return value;
    }
}
