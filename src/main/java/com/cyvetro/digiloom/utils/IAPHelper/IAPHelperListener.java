/*
 * Callbacks through which the billing helpers report restored purchases, product details and
 * purchase outcomes.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

import java.util.ArrayList;

public interface IAPHelperListener {
	public void iapHelperRestoredPurchasedItemList(ArrayList<IAPProduct> productList);

	public void iapHelperIapProductDetails(ArrayList<IAPProduct> productList);
	
	public void purchaseComplete(int response, String productID);
}
