package com.peldelia.gamelunesdk.pay;

import com.google.util.Purchase;

import java.util.List;

/**
 * Results of GoogleBillingGl.init: the purchases still owned, or why setup failed.
 */
public interface GoogleBillingInitCallbackListener {

	void onInitCheckInventory(List<Purchase> inventory);

	void onInitFailed(String error);
}
