/*
 * Keeps one purchase's raw JSON and signature as given, and reads its token from the JSON once at
 * construction.
 */
package com.norlanex.unity.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and the signature over it.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// Throws JSONException if the text is not a JSON object, and a missing purchaseToken gives
		// an empty token. For example, {"productId":"gem","purchaseToken":"token-gem"} gives
		// token-gem.
		this.token = new JSONObject(jsonPurchaseInfo).optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + originalJson;
	}
}
