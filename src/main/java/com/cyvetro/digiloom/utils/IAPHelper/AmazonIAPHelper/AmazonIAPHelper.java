/*
 * Wraps the Amazon in-app purchasing service for the app's theme products. Each request method
 * only starts an asynchronous call; its result reaches the caller through the IAPHelperListener
 * attached in setupIAPOnCreate, so setup should run before any request.
 */
package com.cyvetro.digiloom.utils.IAPHelper.AmazonIAPHelper;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.cyvetro.digiloom.utils.IAPHelper.IAPConstant;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperListener;

import java.util.HashSet;
import java.util.Set;

public class AmazonIAPHelper {
    /**
     * Created lazily by the first getInstance call and shared afterwards.
     */
    public static AmazonIAPHelper instance;

    public static AmazonIAPHelper getInstance() {
        if (instance == null) {
            instance = new AmazonIAPHelper();
        }
        return instance;
    }

    public void setupIAPOnCreate(Context context, IAPHelperListener iapHelperListener) {
        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
        purchasingListener.setIapHelperListener(iapHelperListener);
        PurchasingService.registerListener(context, purchasingListener);
    }

    public void purchaseItem(String theSKU) {
        PurchasingService.purchase(theSKU);
    }

    public void restorePurchasedItems() {
        // Passing true asks for the full purchase history rather than only changes since the last
        // request.
        PurchasingService.getPurchaseUpdates(true);
    }

    public void checkPurchaseItem() {
        PurchasingService.getPurchaseUpdates(true);
    }

    public void getIAPProductWithSKUNames() {
        Set<String> skuNamesSet = new HashSet<String>();
        skuNamesSet.add(IAPConstant.THEMEID_ROCKDIVA);
        skuNamesSet.add(IAPConstant.THEMEID_PRINCESS);
        skuNamesSet.add(IAPConstant.THEMEID_EMOJI);
        skuNamesSet.add(IAPConstant.THEMEID_FASHIONISTA);
        skuNamesSet.add(IAPConstant.THEMEID_BOHORAINBOW);
        skuNamesSet.add(IAPConstant.THEMEID_STARTERKIT);
        skuNamesSet.add(IAPConstant.THEMEID_BACK_TO_SCHOOL);
        skuNamesSet.add(IAPConstant.THEMEID_HALLOWEEN);
        // The response arrives later in the registered listener's onProductDataResponse, not as a
        // return value.
        PurchasingService.getProductData(skuNamesSet);
    }
}
