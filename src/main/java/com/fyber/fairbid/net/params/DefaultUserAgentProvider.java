/*
 * Supplies the User-Agent from IAConfigManager once the SDK is initialized, first polling briefly
 * for the config manager to be ready; before initialization it returns an empty string.
 */
package com.fyber.fairbid.net.params;

import com.fyber.SdkState;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.IAConfigManager;

public final class DefaultUserAgentProvider implements UserAgentProvider {
	@Override
	public final String getUserAgent() {
		if (SdkState.isInitialized()) {
			// Wait up to 2.5 seconds for the config manager to be ready
			for (int i = 0; !IAConfigManager.getInstance().initialized.get() && i < 25; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting, then still returns whatever
					// agent the config manager holds.
					Thread.currentThread().interrupt();
					break;
				}
			}

			return IAConfigManager.getInstance().getUserAgent();
		} else {
			Logger.debug("DefaultUserAgentProvider - Not possible to add User-Agent to the header request because the SDK is not initialized yet");
			return "";
		}
	}
}
