/*
 * Holds one store item's SKU, price, title and description.
 */
package com.cyvetro.digiloom.utils.IAPHelper;

public class IAPProduct {
	public String productSKU    = null;
	public String price;
	public String title;
	public String desc;
}
