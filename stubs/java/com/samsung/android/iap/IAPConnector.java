// Stands in for the Samsung In-App Purchase service interface, IAPConnector, with Stub.asInterface: only what the Samsung store
// provider calls. The service it binds to is not rebuilt: a connector given by asInterface sells nothing (no product exists, the
// owned list is empty) and a consume succeeds. The provider reaches none of this unless its Galaxy Store check passes.
package com.samsung.android.iap;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IAPConnector {
    Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException;

    Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException;

    Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException;

    final class Stub {
        private Stub() {}

        /** The connector over a bound service's binder; null for none. */
        public static IAPConnector asInterface(IBinder service) {
            if (service == null) return null;
            return new IAPConnector() {
                public Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) {
                    return status(-1005);
                }

                public Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) {
                    Bundle result = status(0);
                    result.putStringArrayList("RESULT_LIST", new ArrayList<String>());
                    result.putString("NEXT_PAGING_INDEX", "");
                    return result;
                }

                public Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) {
                    return status(0);
                }
            };
        }

        private static Bundle status(int code) {
            Bundle result = new Bundle();
            result.putInt("STATUS_CODE", code);
            return result;
        }
    }
}
