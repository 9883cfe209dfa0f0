/*
 * Bridges native store calls to a provider class chosen by name, which create loads and the
 * constructor instantiates by reflection. The provider gets an inner Context giving it the native
 * context, localized strings, the JSON config read from a resource named after the package, and a
 * callback that forwards request state changes to native code. Each public method delegates
 * straight to the provider, so Close must be the last call, because it clears m_Provider.
 */
package com.g5e;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class KDNativeStore
{
	protected Provider m_Provider;
	protected KDNativeContext m_NativeContext;
	/**
	 * Handle passed to create; Close sets it to 0.
	 */
	protected long m_NativeHandle;
	/**
	 * Stays null when no config text is found or when it fails to parse as JSON.
	 */
	protected JSONObject m_Config;
	
	
	public static interface Context
	{
		public KDNativeContext getNative();
		public String getString(String key);
		public JSONObject getConfig();
		public void onRequestStateChanged(Request request);
	}
	
	public static interface Provider
	{
		public String GetAppLink();
		public String GetTitle();
		public Product GetProduct(String ID);
		public Request BeginPurchase(Product product);
		public void FinishPurchase(Request request, boolean finish);
		public Request RestorePurchases();
		public void Close();
	}
	
	/**
	 * Defaults return null or 0, so a provider subclass overrides only the fields it supports.
	 */
	public static abstract class Product
	{
		long m_NativeHandle;
		
		public String GetID() { return null; }
		public String GetCurrencyCode() { return null; }
		public String GetLocalizedDescription() { return null; }
		public String GetLocalizedPrice() { return null; }
		public String GetLocalizedTitle() { return null; }
		public String GetIconURL() { return null; }
		public int GetRewardAmount() { return 0; }
		public Object GetNativeObject() { return null; }
	}
	
	public static abstract class Request
	{
		public static final int KD_STORE_PURCHASING = -1;
		public static final int KD_STORE_PURCHASED = 0;
		public static final int KD_STORE_FAILED = 1;
		public static final int KD_STORE_RESTORED = 2;
		public static final int KD_STORE_CANCELED = 3;

		long m_NativeHandle;
		
		public String GetProductID() { return null; }
		/**
		 * A request reports KD_STORE_PURCHASING (-1) until a subclass overrides GetState.
		 */
		public int GetState() { return KD_STORE_PURCHASING; }
		public String GetLocalizedError() { return null; }
		public String GetReceipt() { return null; }
		public String GetOrderID() throws org.json.JSONException { return null; }
		public Object GetNativeObject() { return null; }
	}
	
	/**
	 * Its methods read the outer fields at call time, so getConfig returns the m_Config set in the
	 * constructor even though this initializer runs before it.
	 */
	protected Context m_ProviderContext = new Context()
	{
		@Override
		public KDNativeContext getNative()
		{
			return m_NativeContext;
		}
		
		@Override
		public String getString(String key)
		{
			return KDUtils.getLocalized(key);
		}
		
		@Override
		public JSONObject getConfig()
		{
			return m_Config;
		}
		
		@Override
		public void onRequestStateChanged(Request request)
		{
			OnRequestStateChanged(request);
		}
	};
	
	protected KDNativeStore(KDNativeContext ncontext, long handle, Class<Provider> providerClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		m_NativeContext = ncontext;
		m_NativeHandle = handle;
		
		System.out.println("[KDStoreImpl] creating provider: " + providerClass);

		// For a package "a.b" this looks up "a.b.STORE_CONFIG".
		final String resourceName = this.m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG";
		final String configText = com.g5e.KDUtils.getConfigString(this.m_NativeContext.getActivity(), resourceName);
		
		if (configText != null)
		{
			try
			{
				m_Config = new JSONObject(configText);
				System.out.println("[KDStoreImpl] found config: " + m_Config);
			}
			catch(JSONException ex) { }
		}
		
		// The provider class needs a public constructor taking Context; it is built last so the
		// config is already set when it runs.
		m_Provider = providerClass.getConstructor(Context.class).newInstance(m_ProviderContext);
	}
	
	public static KDNativeStore create(KDNativeContext ncontext, long handle, String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		final Class<?> storeClass = ncontext.kdGetStoreClass("KDStore", name);
		// The cast is unchecked, so the class is not checked against Provider here.
		return new KDNativeStore(ncontext, handle, (Class<Provider>)storeClass);
	}
	
	public void Close()
	{
		m_Provider.Close();
		m_Provider = null;
		m_NativeHandle = 0;
	}
	
	public String GetAppLink()
	{
		return m_Provider.GetAppLink();
	}
	
	public String GetTitle()
	{
		return m_Provider.GetTitle();
	}
	
	public Product GetProduct(String ID)
	{
		return m_Provider.GetProduct(ID);
	}
	
	public Request BeginPurchase(Product product)
	{
		return m_Provider.BeginPurchase(product);
	}
	
	public void FinishPurchase(Request handle, boolean success)
	{
		m_Provider.FinishPurchase(handle, success);
	}
	
	public Request RestorePurchases()
	{
		return m_Provider.RestorePurchases();
	}
	
	/**
	 * Implemented in native code and reached through m_ProviderContext.onRequestStateChanged.
	 */
	native void OnRequestStateChanged(Request request);
}
