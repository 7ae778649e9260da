/*
 * Three outcomes reach the implementer: a completed Purchase, a failure message with its
 * IabResult, or the list of purchases still owned.
 */
package com.peldelia.gamelunesdk.pay;

import com.google.util.IabResult;
import com.google.util.Purchase;

import java.util.List;

/**
 * Results of a payment started through GoogleBillingGl.doPay.
 */
public interface GoogleBillingCallbackListener {

	void onSuccess(Purchase purchase);

	void onFailed(String error, IabResult result);

	void onCheckInventory(List<Purchase> inventory);
}
