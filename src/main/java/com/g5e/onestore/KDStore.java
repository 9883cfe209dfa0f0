/*
 * Connects the ONE store billing client to the KDNativeStore provider interface. It turns the
 * client's asynchronous callbacks into state changes on request objects, which are reported
 * through the context. The constructor connects the client, and the billing-support check that
 * follows decides whether product lookups and restores may go ahead; it also replays consumes left
 * unfinished and runs any restore parked before the check ended. Purchases go through an activity
 * flow whose request codes route results back to onActivityResult. Consumes and purchase queries
 * share one serial queue, so each started task must end with exactly one OnDependentExecuteDone
 * call or later tasks never start.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KDStore implements KDNativeContext.OnResultListener, KDNativeStore.Provider
{
	/**
	 * Request whose fields are filled in by the listener callbacks. The state stays -1 until
	 * setResult is called. The codes set in this class are 0 for a completed purchase flow, 1 for
	 * an error, 2 for a purchase found by a restore query and 3 for a cancel.
	 */
	static class PurchaseRequest extends KDNativeStore.Request
	{
		private int state = -1;
		private PurchaseData purchaseData = null;
		private String errorMessage = null;
		final String productId;
		
		PurchaseRequest(String productID)
		{
			productId = productID;
		}
		void setPurchaseData(PurchaseData item)
		{
			purchaseData = item;
		}
		PurchaseData getPurchaseData()
		{
			return purchaseData;
		}
		@Override
		public Object GetNativeObject()
		{
			return purchaseData;
		}	
		final void setResult(int newState, String message)
		{
			state = newState;
			errorMessage = message;
		}
		@Override
		public String GetOrderID()
		{
			return purchaseData==null ? null : purchaseData.getOrderId();
		}
		@Override
		public String GetProductID()
		{
			return productId;
		}
		@Override
		public String GetReceipt()
		{
			// a receipt exists only for purchased (0) or pending-consume (2) states
			if(state == 0 || state == 2)
			{
				return purchaseData==null ? null : purchaseData.getPurchaseData();
			}
			return null;
		}
		@Override
		public int GetState()
		{
			return state;
		}
		@Override
		public String GetLocalizedError()
		{
			return errorMessage;
		}
	}
	
	/**
	 * Product view over a ProductDetail; fields this class does not take from the detail are
	 * answered with null or 0.
	 */
	static class StoreProduct extends KDNativeStore.Product
	{
		final ProductDetail productDetails;
		
		StoreProduct(ProductDetail item)
		{
			productDetails = item;
		}
		@Override
		public Object GetNativeObject()
		{
			return productDetails;
		}	
		@Override
		public String GetID()
		{			
			return productDetails.getProductId();
		}
		@Override
		public String GetLocalizedTitle()
		{
			return productDetails.getTitle();
		}
		@Override
		public String GetLocalizedPrice()
		{
			return productDetails.getPrice();
		}
		@Override
		public String GetIconURL()
		{
			return null;
		}
		@Override
		public String GetLocalizedDescription()
		{
			return null;
		}
		@Override
		public String GetCurrencyCode()
		{
			return null;
		}
		@Override
		public int GetRewardAmount()
		{
			return 0;
		}
	}

	private static final int API_VERSION = 5;
	private static final String StoreLogID = "KDStore[ONEstore]";
	/**
	 * Shared by all instances. Starting at ACTIVITY_REQUEST_CODE_LAST makes the first
	 * generateRequestId call wrap: 3333 + 1 = 3334 is at or above the limit, so the first code
	 * handed out is 2222.
	 */
	private static int m_RequestSerialNo = KDStore.ACTIVITY_REQUEST_CODE_LAST;
	
	private static final int BILLING_STATE_NONE = 0;
	private static final int BILLING_STATE_AVAILABLE = 1;
	private static final int BILLING_STATE_UNAVAILABLE = 2;
	/**
	 * Moves from NONE to AVAILABLE when the billing check succeeds, or to UNAVAILABLE through
	 * failRestore. A SERVICE_UNAVAILABLE answer leaves it at NONE while the check is retried.
	 */
	private int m_BillingStatus = BILLING_STATE_NONE;
	private PurchaseClient m_PurchaseClient;

	private String m_PublicKey;
	private String  m_AppID;
	/**
	 * Restore asked for while the status is still NONE; BillingSupportedListener either queues its
	 * query or fails it, then clears this field.
	 */
	private PurchaseRequest m_PendedRestore = null;
	
	/**
	 * Serial task queue: the head entry is the task whose callback is outstanding, and the flag is
	 * true exactly while the queue is non-empty.
	 */
	private ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
	private boolean m_IsDependentQueueActive = false;
	
	/**
	 * Product IDs waiting for a lookup; while it is non-empty one query is in flight, and its
	 * listener takes the next entry when it finishes.
	 */
	private final ArrayList<String> m_ProductRequests = new ArrayList<>();
	/**
	 * A null value records that the lookup finished without a product, so GetProduct throws
	 * KD_ENOENT instead of querying again.
	 */
	private final Map<String, StoreProduct> m_Products = new HashMap<>();
	/**
	 * Maps activity request codes to the requests launched with them so onActivityResult can find
	 * them.
	 */
	private final Map<Integer, PurchaseRequest> m_Requests = new HashMap<>();
	private final SharedPreferences m_UnfinishedPurchases;
	private final KDNativeStore.Context m_Context;
	
	public KDStore(KDNativeStore.Context context)
	{
		m_Context = context;
		// The keys are receipts whose consume has not been confirmed.
		m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
		
		JSONObject config = m_Context.getConfig();
		if (config != null)
		{
			m_PublicKey = config.optString("RSA_KEY");
			m_AppID = config.optString("PID");
		}
		else
		{
			Log.e(StoreLogID, "No config for ONEstore service");
		}
		
		m_PurchaseClient = new PurchaseClient(m_Context.getNative().getActivity(), m_PublicKey);
		// Registration lets the native context pass activity results to onActivityResult; Close
		// removes it and terminates the client.
		m_Context.getNative().onResultListeners.add(this);
		m_PurchaseClient.connect(new ServiceConnectionListener(this));
	}
	@Override
	public void Close()
	{
		m_PurchaseClient.terminate();
		m_Context.getNative().onResultListeners.remove(this);
	}
	@Override
	public String GetAppLink()
	{
		return "http://onesto.re/" + m_AppID;
	}
	@Override
	public String GetTitle()
	{
		return "ONE Store";
	}
	@Override
	public KDNativeStore.Product GetProduct(String productID)
	{
		// Example: the first call for an ID while billing is available queues it, starts a query
		// and throws KD_EAGAIN. The caller retries, and once the listener has stored the result
		// the call returns the product or throws KD_ENOENT.
		if (!m_Products.containsKey(productID))
		{
			if (m_BillingStatus == BILLING_STATE_NONE)
			{
				throw new KDNativeError(KDNativeError.KD_EAGAIN);
			}
			else if(m_BillingStatus == BILLING_STATE_UNAVAILABLE)
			{
				throw new KDNativeError(KDNativeError.KD_ENOSYS);
			}
			else
			{
				if (!m_ProductRequests.contains(productID))
				{
					m_ProductRequests.add(productID);
					// A query starts only when the list goes from empty to one entry; otherwise
					// one is already running and queryNextProduct picks this ID up later.
					if (m_ProductRequests.size() == 1)
						m_PurchaseClient.queryProductsAsync(API_VERSION, (ArrayList<String>) m_ProductRequests.clone(), IapEnum.ProductType.ALL.getType(), new ProductQueryListener(productID, this));
				}
				throw new KDNativeError(KDNativeError.KD_EAGAIN);
			}
		}
		else
		{
			KDNativeStore.Product product = m_Products.get(productID);

			if (product == null)
				throw new KDNativeError(KDNativeError.KD_ENOENT);

			return product;
		}
	}
	private static class ServiceConnectionListener implements PurchaseClient.ServiceConnectionListener
	{
		KDStore store;

		ServiceConnectionListener(KDStore s) {
			store = s;
		}

		@Override
		public void onConnected()
		{
			// Billing support is checked only after the service connects; until that check
			// answers, m_BillingStatus stays NONE.
			store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, new BillingSupportedListener(store));
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
		@Override
		public void onDisconnected()
		{
		}
	}
	/**
	 * Restore query run in two passes over one listener instance: the IN_APP purchases first, then
	 * the AUTO ones. Each purchase found is reported as its own request with state 2. The caller's
	 * request gets state 2 only after the second pass, and any error ends it with state 1.
	 */
	private static class PurchaseQueryListener implements PurchaseClient.QueryPurchaseListener
	{
		private boolean secondPass = false;
		private PurchaseRequest request;
		private KDStore store;

		PurchaseQueryListener(PurchaseRequest r, KDStore s) {
			request = r;
			store = s;
		}

		@Override
		public void onSuccess(List<PurchaseData> list, String continuousKey)
		{
			for(PurchaseData purchase : list)
			{
				PurchaseRequest item = new PurchaseRequest(purchase.getProductId());
				item.setPurchaseData(purchase);
				item.setResult(2, null);
				store.m_Context.onRequestStateChanged(item);
			}
			if(secondPass)
			{
				request.setResult(2, null);
				store.m_Context.onRequestStateChanged(request);
				store.OnDependentExecuteDone();
			}
			else
			{
				// query the auto-renewing purchases as a second pass
				secondPass = true;
				store.DependentExecute(new Runnable()
				{
					public void run()
					{
						store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.AUTO.getType(), PurchaseQueryListener.this);
					}
				});
				// The second pass is queued before the head is released, so OnDependentExecuteDone
				// starts the next queued task. That task is the second pass unless other tasks
				// were queued earlier.
				store.OnDependentExecuteDone();
			}
		}
		@Override
		public void onErrorRemoteException()
		{
			finishWithError(store.m_Context.getString("service_unavailable"));
		}
		@Override
		public void onErrorSecurityException()
		{
			finishWithError("Fatal error");
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			finishWithError(store.m_Context.getString("service_unavailable"));
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "QueryPurchaseListener onError, " + result.toString());
			finishWithError(store.GetErrorDescription(result));
		}
		
		/**
		 * Every error path goes through here so the queue head is released once per query.
		 */
		private void finishWithError(String message)
		{
			request.setResult(1, message);
			store.m_Context.onRequestStateChanged(request);
			store.OnDependentExecuteDone();
		}
	}
	
	/**
	 * Only the two listed results get localized text; any other result is shown in its toString
	 * form.
	 */
	private String GetErrorDescription(IapResult result)
	{
		if(result == IapResult.RESULT_SERVICE_UNAVAILABLE)
		{
			return m_Context.getString("service_offline");
		}
		if (result == IapResult.RESULT_BILLING_UNAVAILABLE)
		{
			return m_Context.getString("service_unavailable");
		}
		return result.toString();
	}
	/**
	 * One listener serves a whole chain of product queries: queryNextProduct replaces productId
	 * with the next queued ID and reuses this instance.
	 */
	private static class ProductQueryListener implements PurchaseClient.QueryProductsListener
	{
		private String productId;
		private KDStore store;

		ProductQueryListener(String pid, KDStore s) {
			productId = pid;
			store = s;
		}

		@Override
		public void onSuccess(List<ProductDetail> list)
		{
			store.m_ProductRequests.remove(productId);

			// An empty answer is cached as null so the ID is not queried again.
			if (list.size() == 0)
			{
				store.m_Products.put(productId, null);
			}

			for (ProductDetail item : list)
			{
				store.m_Products.put(item.getProductId(), new StoreProduct(item));
			}
			queryNextProduct();
		}
		@Override
		public void onErrorRemoteException()
		{
			store.m_ProductRequests.remove(productId);
			store.m_Products.put(productId, null);
			queryNextProduct();
		}
		@Override
		public void onErrorSecurityException()
		{
			Log.e(StoreLogID, "QueryProductsListener SecurityException");
			store.m_ProductRequests.remove(productId);
			store.m_Products.put(productId, null);
			queryNextProduct();
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			store.m_ProductRequests.remove(productId);
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "QueryProductsListener " + productId + " onError: " + result.toString());
			store.m_ProductRequests.remove(productId);
			// Only RESULT_ITEM_UNAVAILABLE is cached as a missing product. After other errors the
			// ID is left uncached, so a later GetProduct call queues it again.
			if (result == IapResult.RESULT_ITEM_UNAVAILABLE)
			{
				store.m_Products.put(productId, null);
			}
			queryNextProduct();
		}

		/**
		 * Queries one ID at a time, taking the head of m_ProductRequests. On an empty list the
		 * chain stops, and the next GetProduct call for a new ID starts another.
		 */
		private void queryNextProduct() {
			if (store.m_ProductRequests.isEmpty())
			{
				return;
			}
			productId = store.m_ProductRequests.get(0);
			ArrayList<String> singleton = new ArrayList<>();
			singleton.add(productId);
			store.m_PurchaseClient.queryProductsAsync(API_VERSION, singleton, IapEnum.ProductType.ALL.getType(), this);

		}
	}
	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		// The request is stored under its code before the flow launches so onActivityResult can
		// find it.
		int requestCode = generateRequestId();
		PurchaseRequest request = new PurchaseRequest(product.GetID());
		m_Requests.put(requestCode, request);
		String productType = IapEnum.ProductType.ALL.getType();
		m_PurchaseClient.launchPurchaseFlowAsync(API_VERSION, m_Context.getNative().getActivity(), requestCode, product.GetID(),"", productType, "", "",false, new PurchaseListener(request,this));

		return request;
	}
	/**
	 * Only records the outcome on the request; the state change is reported by onActivityResult,
	 * which calls onRequestStateChanged after handlePurchaseData returns.
	 */
	private static class PurchaseListener implements PurchaseClient.PurchaseFlowListener
	{
		private PurchaseRequest request;
		private KDStore store;

		PurchaseListener(PurchaseRequest r, KDStore s) {
			request = r;
			store = s;
		}

		@Override
		public void onSuccess(PurchaseData item)
		{
			request.setPurchaseData(item);
			request.setResult(0, null);
		}
		@Override
		public void onError(IapResult result)
		{
			if(result == IapResult.RESULT_USER_CANCELED)
			{
				request.setResult(3, store.m_Context.getString("purchase_canceled"));
			}
			else
			{
				request.setResult(1, store.GetErrorDescription(result));
			}
		}
		@Override
		public void onErrorRemoteException()
		{
			request.setResult(1, store.m_Context.getString("service_unavailable"));
		}
		@Override
		public void onErrorSecurityException()
		{
			request.setResult(1, "Fatal error");
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			request.setResult(1, "Need update or install ONEstore service");
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
	}
	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean success)
	{
		// Requests without a receipt, such as failed or canceled ones, return here with nothing
		// consumed.
		final String receipt = request.GetReceipt();
		if(receipt == null)
		{
			return;
		}
		
		// The receipt is saved with commit before the consume is queued. A consume that never
		// reports success is then replayed by BillingSupportedListener after a later billing
		// check.
		m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();

		DependentExecute(new Runnable()
		{
			public void run()
			{
				m_PurchaseClient.consumeAsync(API_VERSION, ((PurchaseRequest)request).getPurchaseData(), new ConsumeListener(receipt,KDStore.this));
			}
		});
	}
	/**
	 * Removes the saved receipt when the consume succeeds, on a security exception or on
	 * RESULT_ITEM_NOT_OWNED. Other failures keep it for a replay after the next billing check.
	 * Each path calls OnDependentExecuteDone once for the consume that started it.
	 */
	private static class ConsumeListener implements PurchaseClient.ConsumeListener
	{
		private String receipt;
		private KDStore store;

		ConsumeListener(String receipt, KDStore s) {
			this.receipt = receipt;
			store = s;
		}

		@Override
		public void onSuccess(PurchaseData item)
		{
			store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			store.OnDependentExecuteDone();
		}
		@Override
		public void onErrorRemoteException()
		{
			Log.e(StoreLogID, "ConsumeListener RemoteException");
			store.OnDependentExecuteDone();
		}
		@Override
		public void onErrorSecurityException()
		{
			Log.e(StoreLogID, "ConsumeListener SecurityException");
			store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			store.OnDependentExecuteDone();
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			store.OnDependentExecuteDone();
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "ConsumeListener onError, " + result.toString());
			// The queue head is released before any retry is queued, so the retry joins the end of
			// the queue as a new task.
			store.OnDependentExecuteDone();

			if(result == IapResult.RESULT_ITEM_NOT_OWNED)
			{
				store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			}
			else if(result == IapResult.RESULT_SERVICE_UNAVAILABLE)
			{
				// The retry rebuilds the purchase from the saved receipt. A receipt that fails to
				// parse gets no retry but stays saved.
				final PurchaseData purchaseData = KDStore.CreatePurchaseDataFromReceipt(receipt);
				if(purchaseData == null)
				{
					return;
				}

				// retry the consume after a short delay
				// new Handler() binds to the calling thread's Looper, so this callback's thread
				// must have one.
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						store.DependentExecute(new Runnable()
						{
							public void run()
							{
								store.m_PurchaseClient.consumeAsync(API_VERSION, purchaseData, ConsumeListener.this);
							}
						});
					}
				},1000);
			}
		}
	}
	
	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		PurchaseRequest request = new PurchaseRequest(null);

		// While the billing check is pending, the request is parked rather than queued. Once the
		// status is AVAILABLE or UNAVAILABLE, the query is queued directly.
		if(m_BillingStatus == BILLING_STATE_NONE)
		{
			m_PendedRestore = request;
		}
		else
		{
			DependentExecute(new Runnable()
			{
				public void run()
				{
					m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new PurchaseQueryListener(request,KDStore.this));
				}
			});
		}
		
		return request;
	}
	
	/**
	 * Handles the result of the billing check started on connect.
	 */
	private static class BillingSupportedListener implements PurchaseClient.BillingSupportedListener
	{
		private KDStore store;

		BillingSupportedListener(KDStore s) {
			store = s;
		}

		@Override
		public void onSuccess()
		{
			store.m_BillingStatus = BILLING_STATE_AVAILABLE;
			// Each saved receipt that parses gets a queued consume, and the parked restore is
			// queued after them, so those consumes run before the restore query.
			Set<String> purchases = store.m_UnfinishedPurchases.getAll().keySet();
			Iterator<String> iterator = purchases.iterator();
			while (iterator.hasNext())
			{
				final String receipt = iterator.next();
				final PurchaseData purchaseData = KDStore.CreatePurchaseDataFromReceipt(receipt);
				if(purchaseData == null)
				{
					continue;
				}

				store.DependentExecute(new Runnable()
				{
					public void run()
					{
						store.m_PurchaseClient.consumeAsync(API_VERSION, purchaseData, new ConsumeListener(receipt,store));
					}
				});
			}
			if (store.m_PendedRestore == null)
				return;
			final PurchaseRequest request = store.m_PendedRestore;
			store.DependentExecute(new Runnable()
			{
				public void run()
				{
					store.m_PurchaseClient.queryPurchasesAsync(API_VERSION, IapEnum.ProductType.IN_APP.getType(), new PurchaseQueryListener(request,store));
				}
			});
			store.m_PendedRestore = null;
		}
		@Override
		public void onError(IapResult result)
		{
			Log.e(StoreLogID, "BillingSupportedListener - OnError: " + result.toString());
			// On SERVICE_UNAVAILABLE the check is repeated after 1000 ms with this listener. The
			// status stays NONE meanwhile, so GetProduct keeps throwing KD_EAGAIN and restores
			// stay parked.
			if (result == IapResult.RESULT_SERVICE_UNAVAILABLE)
			{
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, BillingSupportedListener.this);
					}
				},1000);
			}
			else
			{
				failRestore(store.GetErrorDescription(result));
			}
		}
		@Override
		public void onErrorRemoteException()
		{
			failRestore(store.m_Context.getString("service_unavailable"));
			Log.e(StoreLogID, "BillingSupportedListener RemoteException");
		}
		@Override
		public void onErrorSecurityException()
		{
			failRestore("Fatal error");
			Log.e(StoreLogID, "BillingSupportedListener SecurityException");
		}
		@Override
		public void onErrorNeedUpdateException()
		{
			failRestore("Need update or install ONEstore service");
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
		/**
		 * Marks billing unavailable, after which GetProduct throws KD_ENOSYS for uncached IDs, and
		 * fails any parked restore with state 1.
		 */
		private void failRestore(String message)
		{
			store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
			if (store.m_PendedRestore == null)
				return;
			store.m_PendedRestore.setResult(1,message);
			store.m_Context.onRequestStateChanged(store.m_PendedRestore);
			store.m_PendedRestore = null;
		}
	}
	/**
	 * Rebuilds a PurchaseData from a saved receipt, which is the purchase JSON string returned by
	 * GetReceipt. Fields missing from the JSON get the optString, optLong or optInt defaults, the
	 * signature is left empty, and any parse failure returns null.
	 */
	private static PurchaseData CreatePurchaseDataFromReceipt(String receipt)
	{
		try
		{
			JSONObject purchase = new JSONObject(receipt);
			return PurchaseData.builder()
				.orderId(purchase.optString("orderId"))
				.packageName(purchase.optString("packageName"))
				.productId(purchase.optString("productId"))
				.purchaseTime(purchase.optLong("purchaseTime"))
				.purchaseState(purchase.optInt("purchaseState"))
				.recurringState(purchase.optInt("recurringState"))
				.purchaseId(purchase.optString("purchaseId"))
				.developerPayload(purchase.optString("developerPayload"))
				.signature("").purchaseData(receipt)
				.build();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return null;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Codes outside the range handed out by generateRequestId belong to other activity flows
		// and are ignored.
		if (requestCode < ACTIVITY_REQUEST_CODE_FIRST ||
			requestCode >= ACTIVITY_REQUEST_CODE_LAST)
			return;
		
		PurchaseRequest request = m_Requests.get(requestCode);
		try
		{
			// With RESULT_OK the returned intent is handed to the client for the PurchaseListener
			// set up in BeginPurchase, whose callbacks set the state reported below.
			if (resultCode == Activity.RESULT_OK)
			{
				m_PurchaseClient.handlePurchaseData(data);
			}
			else
			{
				request.setResult(3, m_Context.getString("purchase_canceled"));
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			request.setResult(1, e.getLocalizedMessage());
		}
		m_Context.onRequestStateChanged(request);
	}
	
	/**
	 * Codes cycle through 2222 to 3332: after 3332 the increment reaches 3333, which wraps back to
	 * 2222, so codes repeat after 1111 purchases.
	 */
	private static int generateRequestId()
	{
		++m_RequestSerialNo;
		
		if (m_RequestSerialNo >= ACTIVITY_REQUEST_CODE_LAST)
			m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
		
		return m_RequestSerialNo;
	}
	/**
	 * Precondition: a task is running at the head. The next task is started directly, so it runs
	 * on the thread of the callback that ended the previous one.
	 */
	private void OnDependentExecuteDone()
	{
		m_DependentQueue.remove(0);
		
		if (m_DependentQueue.isEmpty())
		{
			m_IsDependentQueueActive = false;
		}
		else
		{
			m_DependentQueue.get(0).run();
		}
	}
	/**
	 * Adds a task and runs it at once only when the queue is idle; otherwise it waits for
	 * OnDependentExecuteDone.
	 */
	private void DependentExecute(Runnable process)
	{
		m_DependentQueue.add(process);
		if(!m_IsDependentQueueActive)
		{
			m_IsDependentQueueActive = true;
			process.run();
		}
	}
	/**
	 * Half-open range of activity request codes used by purchases: FIRST is included, LAST is not.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
}
