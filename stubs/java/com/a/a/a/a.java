// Stand-in for the in-app billing service (billing is not served here). It answers as for a user
// who bought nothing: no prices, no buy intent, no purchases. Only a test's own call to
// answerPaid makes it report the "removeads" purchase.
package com.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public class a {
    private static final int BILLING_UNAVAILABLE = 3;
    private boolean paid;

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return answer;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        if (paid) {
            skus.add("removeads");
            data.add("{\"productId\":\"removeads\"}");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
