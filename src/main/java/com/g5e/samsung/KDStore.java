/*
 * Connects a native store layer to the Galaxy Store in-app purchase service: the constructor
 * checks that the store app is installed and properly signed, binds its IAP service and replays
 * purchases left unconsumed by an earlier run. Product details are fetched by polling: GetProduct
 * keeps throwing KD_EAGAIN until a background fetch has filled m_ProductRequests and a later call
 * has turned that bundle into a cached StoreProduct. Purchases go through an activity launched by
 * BeginPurchase and come back through onActivityResult, keyed by request code. Consuming,
 * restoring and detail fetches all run one at a time on m_WorkQueue, and results reach the native
 * side through onRequestStateChanged.
 */
package com.g5e.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.samsung.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KDStore implements KDNativeContext.OnResultListener, KDNativeStore.Provider
{
	private static final String IAP_PACKAGE_NAME = "com.samsung.android.iap";
	private static final String IAP_SERVICE_NAME = "com.samsung.android.iap.service.IAPService";
	private static final String GALAXY_PACKAGE_NAME = "com.sec.android.app.samsungapps";
	
	private static final int IAP_RESPONSE_RESULT_OK = 0;
	private static final int IAP_PAYMENT_IS_CANCELED = 1;
	private static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;
	
	private static final int IAP_ERROR_NONE = 0;
	private static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;
	private static final int IAP_ERROR_COMMON = -1002;
	private static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
	private static final int IAP_ERROR_WHILE_RUNNING = -1004;
	private static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
	private static final int IAP_ERROR_CONFIRM_INBOX = -1006;
	private static final int IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST = -1007;
	private static final int IAP_ERROR_NETWORK_NOT_AVAILABLE = -1008;
	private static final int IAP_ERROR_IOEXCEPTION_ERROR = -1009;
	private static final int IAP_ERROR_SOCKET_TIMEOUT = -1010;
	private static final int IAP_ERROR_CONNECT_TIMEOUT = -1011;
	private static final int IAP_ERROR_NOT_EXIST_LOCAL_PRICE = -1012;
	private static final int IAP_ERROR_NOT_AVAILABLE_SHOP = -1013;
	private static final int IAP_ERROR_NEED_SA_LOGIN = -1014;
	
	/**
	 * Operation mode passed on every service call and payment launch; it equals
	 * IAP_MODE_PRODUCTION.
	 */
	private static final int IAP_MODE = 0;
	private static final int IAP_MODE_PRODUCTION = 0;
	private static final int IAP_MODE_TEST = 1;
	private static final int IAP_MODE_TEST_FAILURE = -1;
	
	/**
	 * Minimum accepted version code of the store package, checked in IsStoreInstalled.
	 */
	private static final int APPS_PACKAGE_VERSION = 422005000;
	/**
	 * Expected hashCode of the store package's first signing certificate, checked in IsStoreValid.
	 */
	private static final int APPS_SIGNATURE_HASHCODE = 2040106259;

	/**
	 * Purchase activities use request codes from FIRST up to LAST minus one, so onActivityResult
	 * can ignore codes belonging to other activities.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	
	/**
	 * Starts at LAST so that the first call to generateRequestId wraps straight to FIRST.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
	
	private static final String StoreLogID = "KDStore[Samsung]";
	
	private final KDNativeStore.Context m_Context;
	private IAPConnector m_IapConnector = null;
	private ServiceConnection m_ServiceConn = null;
	private final ExecutorService m_WorkQueue;
	/**
	 * Set only by the service connection callbacks; GetProduct and ConsumeProductAsync wait on it.
	 */
	private boolean m_IsServiceBinded = false;
	/**
	 * Per product id: absent means not requested, null means a fetch is queued, and a Bundle is a
	 * service reply not yet read by GetProduct.
	 */
	private final Map<String, Bundle> m_ProductRequests;
	private final Map<String, StoreProduct> m_Products;
	private final Map<Integer, PurchaseRequest> m_Requests;
	/**
	 * Keys are the JSON text of purchases submitted for consumption; each key is removed once
	 * consumption succeeds, so keys left over are retried on the next construction.
	 */
	private final SharedPreferences m_UnfinishedPurchases;
	
	public KDStore(KDNativeStore.Context context)
	{
		// At most one worker thread, so queued tasks run strictly one after another; with zero
		// core threads the worker ends after one idle second.
		m_WorkQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		m_ProductRequests = new HashMap<String, Bundle>();
		m_Products = new HashMap<String, StoreProduct>();
		m_Requests = new HashMap<Integer, PurchaseRequest>();
		m_Context = context;
		
		if(!CheckGalaxyAppsPackage())
		{
			// samsung store is old or unavailable
			throw new KDNativeError(27);
		}
		
		// Opened before the store check's result is used only after it passes, so an outdated or
		// wrongly signed store aborts construction with error 27 before anything is bound.
		m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
		m_Context.getNative().onResultListeners.add(this);
		m_ServiceConn = new ServiceConnection() 
		{
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				Log.i(StoreLogID, "IAP Service Disconnected...");
				// Clearing the connector makes RestorePurchases wait again, and clearing the flag
				// stops GetProduct and ConsumeProductAsync from calling the service until it
				// reconnects.
				m_IsServiceBinded = false;
				m_IapConnector = null;
				m_ServiceConn = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				// Binding is asynchronous; until this callback runs, m_IapConnector stays null and
				// m_IsServiceBinded false.
				m_IapConnector = IAPConnector.Stub.asInterface(service);
				if(m_IapConnector != null)
				{
					Log.i(StoreLogID, "IAP Service connected success");
					m_IsServiceBinded = true;
				}
				else
				{
					Log.i(StoreLogID, "IAP Service connection failed");
					m_IsServiceBinded = false;
				}
			}
		};
		
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(GALAXY_PACKAGE_NAME, IAP_SERVICE_NAME));
		m_Context.getNative().getActivity().bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);
		
		// finish earlier submitted purchases 
		for(String p : m_UnfinishedPurchases.getAll().keySet())
		{
			try
			{
				// Each stored key is the purchase JSON itself, so the request is rebuilt from it
				// with state 0 and queued for consumption again before the native side is
				// notified.
				JSONObject purchase = new JSONObject(p);
				PurchaseRequest request = new PurchaseRequest(purchase.getString("mItemId"));
				request.parsePurchase(p);
				request.setResult(0, null);
				ConsumeProductAsync(request);
				m_Context.onRequestStateChanged(request);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				// A key that cannot be parsed or replayed is dropped so it is not retried on every
				// start.
				m_UnfinishedPurchases.edit().remove(p).commit();
			}
		}
	}
	
	@Override
	public String GetTitle()
	{
		return "Galaxy Store";
	}
	
	@Override
	public void Close() 
	{
		m_Context.getNative().onResultListeners.remove(this);
		m_Context.getNative().getActivity().unbindService(m_ServiceConn);
	}
	
	@Override
	public String GetAppLink() 
	{
		return "http://apps.samsung.com/appquery/appDetail.as?appId=" + m_Context.getNative().getActivity().getPackageName();
	}

	@Override
	public KDNativeStore.Product GetProduct(String id) 
	{
		// Nothing can be fetched before the service connects, so callers are told to retry later.
		if(!m_IsServiceBinded)
		{
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}
		
		if(!m_Products.containsKey(id))
		{
			Bundle resultBundle = m_ProductRequests.get(id);
			// A stored bundle is read only once: it is removed here, so an unmapped error code
			// leaves no entry and the next call queues a new fetch.
			if(resultBundle != null)
			{
				m_ProductRequests.remove(id);
				
				int errorCode = resultBundle.getInt("STATUS_CODE");
				if(errorCode == IAP_ERROR_NOT_AVAILABLE_SHOP)
				{
					throw new KDNativeError(KDNativeError.KD_ENOSYS);
				}
				if(errorCode == IAP_ERROR_SOCKET_TIMEOUT)
				{
					throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
				}
				if(errorCode == IAP_ERROR_CONNECT_TIMEOUT)
				{
					throw new KDNativeError(KDNativeError.KD_ETIMEDOUT);
				}
				if(errorCode == IAP_ERROR_NETWORK_NOT_AVAILABLE)
				{
					throw new KDNativeError(KDNativeError.KD_ENOTCONN);
				}
				if(errorCode == IAP_ERROR_PRODUCT_DOES_NOT_EXIST)
				{
					throw new KDNativeError(KDNativeError.KD_ENOENT);
				}
				
				if(errorCode == IAP_ERROR_NONE)
				{
					try
					{
						ArrayList<String> productList = resultBundle.getStringArrayList("RESULT_LIST");
						// Each entry of RESULT_LIST is a product JSON object; all of them are
						// stored under the requested id.
						for(String p : productList)
						{
							m_Products.put(id, new StoreProduct(new JSONObject(p)));
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();
						
						// A null entry caches the failure, so later calls end in KD_ENOENT instead
						// of fetching again.
						m_Products.put(id, null);
					}
				}
				else
				{
					Log.i(StoreLogID, "Error in bundle: " + errorCode);
				}
			}
			else if(!m_ProductRequests.containsKey(id))
			{
				m_ProductRequests.put(id, null);
				
				RequestProductDetailsAsync(id);
			}
			// Reached on every call that has no cached product yet, including the call that has
			// just cached one; the caller gets the product on its next poll.
			throw new KDNativeError(KDNativeError.KD_EAGAIN);
		}
		KDNativeStore.Product product = m_Products.get(id);
		if(product == null)
		{
			throw new KDNativeError(KDNativeError.KD_ENOENT);
		}
		return product;
	}
	
	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		PurchaseRequest request = new PurchaseRequest(product.GetID());
		// The id doubles as the activity request code that onActivityResult uses to find this
		// request.
		final int requestId = generateRequestId();
		
		m_Requests.put(requestId, request);
		StartPaymentActivity(requestId, product.GetID(), IAP_MODE);
		return request;
	}
	
	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean immediately)
	{
		PurchaseRequest purchaseRequest = (PurchaseRequest)request;
		String receipt = purchaseRequest.GetReceipt();
	    // Only purchases with a receipt (state 0 or 2 and a purchase id) are consumed; the key is
	    // written before consuming starts so an interrupted consume is replayed at the next start.
	    if(immediately && receipt != null)
		{
			m_UnfinishedPurchases.edit().putBoolean(purchaseRequest.GetNativeObject().toString(), true).commit();
			ConsumeProductAsync(purchaseRequest);
		}
	}
	
	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		final int requestId = generateRequestId();
		PurchaseRequest request = new PurchaseRequest(null) {
			@Override
			public void run()
			{
				try
				{
					// Busy-waits until the service is connected, or stops if the work queue has
					// been shut down.
					while(m_WorkQueue.isShutdown() == false && m_IapConnector == null)
					{
						Thread.yield();
					}

					// Pages start at index 1; a positive NEXT_PAGING_INDEX requests the next page
					// and an empty or missing one sets the index to -1, which ends the loop.
					for(int index = 1; index > 0; )
					{
						Bundle ownedList = m_IapConnector.getOwnedList(m_Context.getNative().getActivity().getPackageName(), "all", index, IAP_MODE);
						if(ownedList == null)
						{
							setResult(1, "Unknown error");
							break;
						}
						
						int statusCode = ownedList.getInt("STATUS_CODE");
						if(statusCode != IAP_ERROR_NONE)
						{
							String localized = GetErrorByCode(statusCode);
							setResult(1, localized != null ? localized : ownedList.getString("ERROR_STRING"));
							break;
						}

						ArrayList<String> restoringList = ownedList.getStringArrayList("RESULT_LIST");
						if(restoringList != null)
						{
							for(String p : restoringList)
							{
								JSONObject purchase = new JSONObject(p);
								PurchaseRequest restored = new PurchaseRequest(purchase.optString("mItemId"));
								restored.parsePurchase(p);
								// Each owned item is reported on its own with state 2, ahead of
								// the restore request itself.
								restored.setResult(2, null);
								m_Context.onRequestStateChanged(restored);
							}
						}

						String next = ownedList.getString("NEXT_PAGING_INDEX");
						if(next == null || next.length() <= 0)
						{
							index = -1;
						}
						else
						{
							index = Integer.parseInt(next);
						}
					}
					setResult(2, null);
				}
				catch(Throwable t)
				{
					t.printStackTrace();
					setResult(1, t.getLocalizedMessage());
				}
				m_Context.onRequestStateChanged(this);
			}
		};
		m_Requests.put(requestId, request);
		m_WorkQueue.execute(request);
		return request;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		// Codes outside 2222 to 3332 belong to other activities and are left alone.
		if(requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST)
		{
			return;
		}
		
		PurchaseRequest request = m_Requests.get(requestCode);
		try
		{
			if(resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				
				int statusCode = bundle.getInt("STATUS_CODE");
				// Status 0 means the payment went through; the purchase JSON from RESULT_OBJECT
				// gives the receipt and order id, and the request moves to state 0.
				if(statusCode == IAP_RESPONSE_RESULT_OK)
				{
					String purchaseDataJson = bundle.getString("RESULT_OBJECT");
					request.parsePurchase(purchaseDataJson);
					request.setResult(0, null);
				}
				else
				{
					String localized = GetErrorByCode(statusCode);
					// Uses the mapped message when GetErrorByCode has one, otherwise the service's
					// own ERROR_STRING.
					request.setResult(1, localized != null ? localized : bundle.getString("ERROR_STRING"));
				}
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
				// A cancelled activity gets state 3 and the localized purchase_canceled string.
				request.setResult(3, m_Context.getString("purchase_canceled"));
			}
			else
			{
				request.setResult(1, "Unknown error");
			}
		}
		catch(Throwable t)
		{
			// Any exception while reading the result, for instance missing extras, is reported as
			// state 1 with its message.
			t.printStackTrace();
			request.setResult(1, t.getLocalizedMessage());
		}
		m_Context.onRequestStateChanged(request);
	}
	
	private boolean CheckGalaxyAppsPackage() 
	{
		// Both the installed version and the signing certificate must pass for the store to be
		// used.
		if (IsStoreInstalled())
		{
			if (IsStoreValid())
			{
				Log.i(StoreLogID, "StoreValid");
				return true;
			}
			else 
			{
				Log.i(StoreLogID, "Store security error");
			}
		}
		
		return false;
	}
	
	private boolean IsStoreInstalled() 
	{
		PackageManager pkgManager = m_Context.getNative().getActivity().getPackageManager();
		try 
		{
			// A missing package throws NameNotFoundException, which ends up returning false.
			PackageInfo info = pkgManager.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_META_DATA);
			if (info.versionCode >= APPS_PACKAGE_VERSION) 
			{
				return true;
			} 
			else 
			{
				return false;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}

		return false;
	}
	
	private boolean IsStoreValid() 
	{
		boolean isValid = false;
		try 
		{
			PackageInfo pkgInfo = m_Context.getNative().getActivity().getPackageManager().getPackageInfo(GALAXY_PACKAGE_NAME,
					PackageManager.GET_SIGNATURES);
			// Only the first certificate is compared; any exception, such as a missing signature
			// array, leaves the result false.
			Signature sig = pkgInfo.signatures[0];
			final int signature_hash = sig.hashCode();
			if (signature_hash == APPS_SIGNATURE_HASHCODE) 
			{
				isValid = true;
			} 
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return isValid;
	}

	private void StartPaymentActivity(int requestCode, String productId, int operationMode)
	{
		try 
		{
			Bundle bundle = new Bundle();
			bundle.putString("THIRD_PARTY_NAME", m_Context.getNative().getActivity().getPackageName());
			bundle.putString("ITEM_ID", productId);
			bundle.putInt("OPERATION_MODE", operationMode);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(GALAXY_PACKAGE_NAME, "com.samsung.android.iap.activity.PaymentMethodListActivity"));
			intent.putExtras(bundle);
			
			// The payment activity is launched only when the system can resolve it.
			if (intent.resolveActivity(m_Context.getNative().getActivity().getPackageManager()) != null)
			{
				m_Context.getNative().getActivity().startActivityForResult(intent, requestCode);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	static class PurchaseRequest extends KDNativeStore.Request implements Runnable
	{
		/**
		 * -1 until a result arrives; this class sets 0 for a completed purchase, 1 for an error, 2
		 * for restored items and finished restores, and 3 for a cancel.
		 */
		private int state = -1;
		private JSONObject purchaseData = null;
		private String errorMessage = null;
		final String productId;
		
		PurchaseRequest(String productid)
		{
			productId = productid;
		}
		
		private void parsePurchase(String purchaseDataJson)
		{
			try
			{
				// A parse failure leaves purchaseData null, so GetReceipt then returns null.
				purchaseData = new JSONObject(purchaseDataJson);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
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
		
		private String getPurchaseId()
		{
			if(purchaseData == null)
			{
				return null;
			}
			return purchaseData.optString("mPurchaseId");
		}
		
		@Override
		public String GetOrderID()
		{
			return purchaseData.optString("mPaymentId");
		}

		@Override
		public String GetProductID()
		{
			return productId;
		}
		
		@Override
		public String GetReceipt()
		{
			if(state == 0 || state == 2)
			{
				String purchaseId = getPurchaseId();
				if(purchaseId != null)
				{
					// Wraps the purchase id in a small JSON object, for example id abc gives
					// {"purchaseId":"abc"}.
					return "{\"purchaseId\":\"" + purchaseId + "\"}";
				}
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

		/**
		 * Empty here; RestorePurchases overrides it so the request itself can be queued on
		 * m_WorkQueue.
		 */
		@Override
		public void run()
		{}
	};

	static class StoreProduct extends KDNativeStore.Product
	{
		/**
		 * One product object from the service's RESULT_LIST; each getter reads one field with
		 * optString, which gives an empty string when the field is absent.
		 */
		final JSONObject json;
		
		StoreProduct(JSONObject json)
		{
			this.json = json;
		}
		
		@Override
		public Object GetNativeObject()
		{
			return json;
		}

		@Override
		public String GetID()
		{
			return json.optString("mItemId");
		}

		@Override
		public String GetLocalizedTitle()
		{
			return json.optString("mItemName");
		}

		@Override
		public String GetLocalizedDescription()
		{
			return json.optString("mItemDesc");
		}

		@Override
		public String GetLocalizedPrice()
		{
			return json.optString("mItemPriceString");
		}

		@Override
		public int GetRewardAmount()
		{
			// This store reports no reward amount, so 0 is returned for every product.
			return 0;
		}

		@Override
		public String GetIconURL()
		{
			return json.optString("mItemImageUrl");
		}
		
		@Override
		public String GetCurrencyCode()
		{
			return json.optString("mCurrencyCode");
		}
	}
	

	private void RequestProductDetailsAsync(final String id)
	{
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() 
			{
				try
				{
				    // Asks for one product's details starting at index 1; the reply, or its
				    // absence, is handed back to GetProduct through m_ProductRequests.
				    Bundle details = m_IapConnector.getProductsDetails(m_Context.getNative().getActivity().getPackageName(), id, 1, IAP_MODE);
				    if(details == null)
				    {
				    	// Removing the placeholder lets the next GetProduct poll queue a fresh
				    	// fetch.
				    	m_ProductRequests.remove(id);
				    }
				    else
				    {
				    	m_ProductRequests.put(id, details);
				    }
				}
				catch(Throwable t)
				{
					t.printStackTrace();
					m_ProductRequests.remove(id);
				}
			}
		});
	}

	private void ConsumeProductAsync(final PurchaseRequest request)
	{
		// The key must match the one FinishPurchase stored, since both use the purchase JSON's
		// text.
		final String key = request.GetNativeObject().toString();
		final String purchaseId = request.getPurchaseId();
		m_WorkQueue.execute(new Runnable() {
			@Override
			public void run() 
			{
	        	// Retries until consumption succeeds or the queue is shut down; a non-zero status
	        	// waits one second before the next try, while an exception retries at once.
	        	while(m_WorkQueue.isShutdown() == false)
	        	{
	        		if(!m_IsServiceBinded)
	        		{
	        			Thread.yield();
	        			continue;
	        		}
					try 
					{
						Bundle result = m_IapConnector.consumePurchasedItems(m_Context.getNative().getActivity().getPackageName(), purchaseId, IAP_MODE);
						int statusCode = result.getInt("STATUS_CODE");
						if(statusCode != IAP_ERROR_NONE)
						{
							Thread.sleep(1000);
						}
						else
						{
			    			// Success removes the persisted key, so the purchase is not replayed
			    			// at the next start.
			    			m_UnfinishedPurchases.edit().remove(key).commit();
			    			break;
						}
					}
					catch(Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		});    		
	}
	
	private String GetErrorByCode(int statusCode)
	{
		// A null return means no local message exists and callers fall back to the service's
		// ERROR_STRING.
		switch(statusCode)
		{
			case IAP_RESPONSE_RESULT_OK: return null;
			case IAP_PAYMENT_IS_CANCELED: return m_Context.getString("purchase_canceled");

			case IAP_ERROR_NEED_APP_UPGRADE: return null;
			case IAP_ERROR_COMMON: return null;
			case IAP_ERROR_ALREADY_PURCHASED: return "Failure to purchase since item is already owned";
			case IAP_ERROR_WHILE_RUNNING: return "Invalid arguments provided to the API";
			case IAP_ERROR_PRODUCT_DOES_NOT_EXIST: return null;
			case IAP_ERROR_CONFIRM_INBOX: return null;
			case IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST: return null;
			case IAP_ERROR_NETWORK_NOT_AVAILABLE: return m_Context.getString("service_offline");
			case IAP_ERROR_IOEXCEPTION_ERROR: return null;
			case IAP_ERROR_SOCKET_TIMEOUT: return m_Context.getString("service_unavailable");
			case IAP_ERROR_CONNECT_TIMEOUT: return m_Context.getString("service_unavailable");
			case IAP_ERROR_NOT_EXIST_LOCAL_PRICE: return null;
			case IAP_ERROR_NOT_AVAILABLE_SHOP: return m_Context.getString("purchase_denied");
			case IAP_ERROR_NEED_SA_LOGIN: return null;
			default: return null;
		}
	}
	
	private static int generateRequestId()
	{
		// Codes cycle from 2222 to 3332: after 3332 the increment gives 3333, which is at LAST and
		// wraps to 2222.
		int next = ++m_RequestSerialNo;
		if(next >= ACTIVITY_REQUEST_CODE_LAST)
		{
			next = ACTIVITY_REQUEST_CODE_FIRST;
		}
		m_RequestSerialNo = next;
		return next;
	}	
}
