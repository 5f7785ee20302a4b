package com.cyvetro.digiloom.utils.IAPHelper.AmazonIAPHelper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperListener;
import com.cyvetro.digiloom.utils.IAPHelper.IAPProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AmazonPurchasingListener implements PurchasingListener {
    private static final String TAG = "SampleIAPEntitlementsApp";
    private IAPHelperListener iapHelperListener;

    /**
     * This is the callback for {@link PurchasingService#getUserData}. The
     * result is not used.
     * */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:
                break;

            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#getProductData}. On
     * success, the unavailable SKUs are passed to the listener as restored
     * items.
     * */
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {

        // Parse response.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        switch (status) {
            case SUCCESSFUL:

                Set<String> unavailableSKUs = response.getUnavailableSkus();
                ArrayList<IAPProduct> productList = new ArrayList<IAPProduct>();
                for (String unavailableSKU : unavailableSKUs){
                    IAPProduct restoredIAPProduct = new IAPProduct();
                    restoredIAPProduct.productSKU = unavailableSKU;
                    productList.add(restoredIAPProduct);
                }
                iapHelperListener.iapHelperRestoredPurchasedItemList(productList);
                break;

            case FAILED:
                break;
        }

    }

    /**
     * This is the callback for {@link PurchasingService#getPurchaseUpdates}.
     * Each receipt is fulfilled with
     * PurchasingService.notifyFulfillment(receiptId, FULFILLED), the next page
     * of updates is requested if there is more, and the received SKUs are
     * passed to the listener as restored items.
     * */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:

                final ArrayList<String> receivedSkuList = new ArrayList<String>();

                for (final Receipt r : response.getReceipts()) {
                    receivedSkuList.add(r.getSku());
                    PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
                }

                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }

                ArrayList<IAPProduct> productList = new ArrayList<IAPProduct>();
                for (String receivedSKU : receivedSkuList){
                    IAPProduct restoredIAPProduct = new IAPProduct();
                    restoredIAPProduct.productSKU = receivedSKU;
                    productList.add(restoredIAPProduct);
                }
                iapHelperListener.iapHelperRestoredPurchasedItemList(productList);
                break;

            case FAILED:
                break;
        }
    }

    /**
     * This is the callback for {@link PurchasingService#purchase}. For a
     * successful purchase, call PurchasingService.notifyFulfillment(receiptId,
     * FULFILLED) and report the SKU to the listener. An already purchased item
     * is reported to the listener with code 7.
     * */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {

        final String myRequestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();

        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                iapHelperListener.purchaseComplete(0, receipt.getSku());

                break;

            case FAILED:
                break;

            case INVALID_SKU:
                final HashSet<String> invalidSkus = new HashSet<String>();
                invalidSkus.add(purchaseResponse.getReceipt().getSku());

                break;

            case ALREADY_PURCHASED:
                iapHelperListener.purchaseComplete(7, null);
                break;

            case NOT_SUPPORTED:
                break;
        }
    }

    public void setIapHelperListener(IAPHelperListener theIapHelperListener) {
        iapHelperListener = theIapHelperListener;
    }

}
