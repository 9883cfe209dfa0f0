/*
 * Connects the Amazon in-app purchasing service to the native store interface. Product lookups,
 * purchases and restores are sent to PurchasingService, and its asynchronous answers come back to
 * this same object because the constructor registers it as the listener. Product data is cached
 * per SKU, with a pending set that stops duplicate lookups and null entries that mark unavailable
 * SKUs. Purchases and restores map the service's RequestId to a PurchaseRequest whose state and
 * result the callbacks fill in before the context is notified. Receipts are turned into a small
 * JSON string, which FinishPurchase and GetOrderID parse to read the receiptId.
 */
package com.g5e.amzn;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStore implements PurchasingListener, KDNativeStore.Provider {
	public KDStore(KDNativeStore.Context context){
		this.context = context;
		// Registers this object so that the service's answers reach the on...Response methods
		// below, which every later store call depends on.
		PurchasingService.registerListener(context.getNative().getActivity(), this);
	}
	public void Close() {

	}
	@Override
	public String GetTitle() {
		return "Amazon Appstore";
	}
	public String GetAppLink() {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
	}

	@Override
	public KDNativeStore.Product GetProduct(String iapId) {
		// containsKey separates SKUs never answered from SKUs mapped to null. The first call for a
		// SKU starts a lookup and throws KD_EAGAIN. Later calls keep throwing KD_EAGAIN without a
		// second request until onProductDataResponse fills the cache.
		if (!m_Products.containsKey(iapId)) {
			if (!m_ProductRequests.contains(iapId)) {
				Set<String> productSkus = new HashSet<String>();
				productSkus.add(iapId);
				PurchasingService.getProductData(productSkus);
				m_ProductRequests.add(iapId);
			}
			// product data not loaded yet
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}
		KDNativeStore.Product product = m_Products.get(iapId);
		if (product == null) {
			// SKU reported as unavailable
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
		return product;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
		// The request is recorded under the RequestId that purchase returns, so onPurchaseResponse
		// can find it. A response whose id was never recorded gets a new request there.
		PurchaseRequest request = new PurchaseRequest(product.GetID());
		RequestId requestId = PurchasingService.purchase(product.GetID());
		m_Requests.put(requestId, request);
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean success) {
		// GetReceipt is null unless the state is 0 or 2, so pending, failed or already-owned
		// requests return without any fulfillment notice.
		String json = request.GetReceipt();
		if (json == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(json);
			String receiptId = obj.optString("receiptId", null);
			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new KDNativeError(KDNativeError.KD_ENO_DATA);
		}
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		// Passing true asks for the purchase history from the start. The tracking request has no
		// product id because one restore covers many SKUs.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);
		PurchaseRequest request = new PurchaseRequest(null);
		m_Requests.put(requestId, request);
		return request;
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		for (Map.Entry<String, Product> entry : response.getProductData().entrySet()) {
			String productSku = entry.getKey();
			m_Products.put(productSku, new AmazonProduct(entry.getValue()));
			m_ProductRequests.remove(productSku);
		}
		for (String unavailableSku : response.getUnavailableSkus()) {
			// A null value marks the SKU as unavailable, so GetProduct throws KD_ENOENT and does
			// not look it up again.
			m_Products.put(unavailableSku, null);
			m_ProductRequests.remove(unavailableSku);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final RequestId requestId = response.getRequestId();
		if (!m_Requests.containsKey(requestId)) {
			m_Requests.put(requestId, new PurchaseRequest(response.getReceipt().getSku()));
		}
		PurchaseRequest request = m_Requests.get(requestId);
		// The old state is kept so the context is notified only on a real change. A new request
		// starts at -1, so a first SUCCESSFUL response moves it to 0 and notifies.
		int oldState = request.GetState();
		switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				request.setStateAndResult(0, receiptToString(response.getReceipt(), response.getUserData()));
				break;
			case ALREADY_PURCHASED:
				request.setStateAndResult(1, "Failure to purchase since item is already owned");
				break;
			default:
				request.setStateAndResult(3, context.getString("purchase_canceled"));
		}
		if (oldState != request.GetState()) {
			context.onRequestStateChanged(request);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		final RequestId requestId = response.getRequestId();
		if (!m_Requests.containsKey(requestId)) {
			m_Requests.put(requestId, new PurchaseRequest(null));
		}
		PurchaseRequest request = m_Requests.get(requestId);
		switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// Each receipt that is not canceled is reported as its own new request in state 2
				// and is never stored in m_Requests.
				for (Receipt receipt : response.getReceipts()) {
					if (!receipt.isCanceled()) {
						PurchaseRequest newRequest = new PurchaseRequest(receipt.getSku());
						newRequest.setStateAndResult(2, receiptToString(receipt, response.getUserData()));
						context.onRequestStateChanged(newRequest);
					}
				}
				// When more pages remain, the tracking request moves to the RequestId of the
				// follow-up call so the next page's callback finds it. Only the last page sets it
				// to state 2 with no result.
				if (response.hasMore()) {
					m_Requests.remove(requestId);
					m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
				} else {
					request.setStateAndResult(2, null);
				}
				break;
			default:
				request.setStateAndResult(3, context.getString("purchase_canceled"));
		}
		// Whatever the status, packages ending in ".amzn.full" also get a restored request for
		// "<package>.unlock" on every updates response.
		final String activityName = context.getNative().getActivity().getPackageName();
		if (activityName.endsWith(".amzn.full")) {
			PurchaseRequest unlockRequest = new PurchaseRequest(activityName + ".unlock");
			unlockRequest.setStateAndResult(2, null);
			context.onRequestStateChanged(unlockRequest);
		}
		// The tracking request is reported on every page, even while its state is unchanged during
		// paging.
		context.onRequestStateChanged(request);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		/* Not used since receipts include user data */
	}

	private String receiptToString(Receipt receipt, UserData user_data) {
		if (receipt == null) {
			return null;
		}
		// sandbox is written as a bare boolean and the other values as quoted strings. receiptId
		// is the field read back by FinishPurchase and GetOrderID.
		String format = "{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}";
		return String.format(format, String.valueOf(PurchasingService.IS_SANDBOX_MODE), user_data.getUserId(), receipt.getSku(), receipt.getReceiptId());
	}

	static class PurchaseRequest extends KDNativeStore.Request {
		/**
		 * State codes set by the callbacks: 0 purchased, 1 already owned, 2 restored, 3 canceled
		 * or failed. -1 means no response has arrived yet.
		 */
		private int state = -1;
		private String result = null;
		final String productId;

		PurchaseRequest(String productId) {
			this.productId = productId;
		}

		final void setStateAndResult(int newState, String newResult) {
			state = newState;
			result = newResult;
		}

		@Override
		public Object GetNativeObject() {
			return result;
		}

		@Override
		public String GetOrderID() throws JSONException {
			return new JSONObject(GetReceipt()).getString("receiptId");
		}

		@Override
		public String GetProductID() {
			return productId;
		}

		@Override
		public String GetReceipt() {
			// only finished (0) and restored (2) requests carry a receipt
			switch (state) {
				case 0:
				case 2:
					return result;
			}
			return null; /* No receipt yet! */
		}

		@Override
		public int GetState() {
			return state;
		}

		@Override
		public String GetLocalizedError() {
			return result;
		}
	}

	static class AmazonProduct extends KDNativeStore.Product {
		public AmazonProduct(Product prod) {
			product = prod;
		}

		final Product product;

		@Override
		public Object GetNativeObject() {
			return product;
		}

		@Override
		public String GetID() {
			return product.getSku();
		}

		@Override
		public String GetLocalizedTitle() {
			return product.getTitle();
		}

		@Override
		public String GetLocalizedDescription() {
			return product.getDescription();
		}

		@Override
		public String GetLocalizedPrice() {
			return product.getPrice();
		}

		@Override
		public String GetIconURL() {
			return product.getSmallIconUrl();
		}

		@Override
		public int GetRewardAmount() {
			// Returns the coins reward amount, or 0 when the product has no reward.
			CoinsReward reward = product.getCoinsReward();
			if (reward != null) {
				return reward.getAmount();
			}
			return 0;
		}

		@Override
		public String GetCurrencyCode() {
			return null; // Not supported by AmazonProduct
		}
	}

	/**
	 * SKUs whose lookup has been sent but not yet answered.
	 */
	final Set<String> m_ProductRequests = new HashSet<String>();
	/**
	 * Answered SKUs. A null value means the service reported the SKU as unavailable.
	 */
	final Map<String, AmazonProduct> m_Products = new HashMap<String, AmazonProduct>();
	/**
	 * Keyed by the service's RequestId. Entries are removed only when a restore moves on to its
	 * next page.
	 */
	final Map<RequestId, PurchaseRequest> m_Requests = new HashMap<RequestId, PurchaseRequest>();
	private final KDNativeStore.Context context;
}
