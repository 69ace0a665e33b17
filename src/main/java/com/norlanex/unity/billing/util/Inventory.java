package com.norlanex.unity.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns, as the billing service lists them.
 */
public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
