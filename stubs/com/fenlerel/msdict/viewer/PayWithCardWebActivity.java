// Stand-in for the card payment page, a billing service that is not rebuilt here. It answers not
// paid: it closes at once with RESULT_CANCELED and no purchase data.
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;

public class PayWithCardWebActivity extends Activity {
    /** What a paid card purchase returns under INAPP_PURCHASE_DATA. */
    public static class PurchaseData implements Serializable {
        public String transactionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
