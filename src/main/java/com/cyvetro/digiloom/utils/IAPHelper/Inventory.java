package com.cyvetro.digiloom.utils.IAPHelper;

import java.util.List;

/**
 * The SKUs the user owns, as the billing service listed them.
 */
public class Inventory {
    List<String> mOwnedSkus;

    Inventory(List<String> ownedSkus) {
        mOwnedSkus = ownedSkus;
    }
}
