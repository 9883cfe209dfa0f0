package com.g5e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * One event per change of the default network while resumed; the data is 1 when connected, else
 * 0. Needs ACCESS_NETWORK_STATE, which dispatchSourceCreate checks.
 */
class NetworkStatusSource extends KDNativeDispatchSource {
	private final ConnectivityManager.NetworkCallback m_NetworkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			signal(1);
		}

		@Override
		public void onLost(Network network) {
			signal(0);
		}
	};

	NetworkStatusSource(Context context) {
		super(context);
	}

	private ConnectivityManager manager() {
		return (ConnectivityManager) m_Context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	protected void onResume() {
		manager().registerDefaultNetworkCallback(m_NetworkCallback);
	}

	@Override
	protected void onSuspend() {
		manager().unregisterNetworkCallback(m_NetworkCallback);
	}
}
