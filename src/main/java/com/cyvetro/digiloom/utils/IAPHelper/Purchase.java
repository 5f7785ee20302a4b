package com.cyvetro.digiloom.utils.IAPHelper;

/**
 * A purchased item. IabHelper never builds one: purchases finish through IAPHelper.onActivityResult,
 * so the purchase listener always gets null.
 */
public class Purchase {
    String mSku;

    public String getSku() { return mSku; }
}
