/*
 * Copies an in-app billing TransactionDetails into a holder with final public fields that
 * implements Serializable. Product id, order id, token and time come straight from the details.
 * Package name, purchase state and developer payload come from the parsed purchase response data.
 */
package za.co.lannelor.util;

import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.Serializable;
import java.util.Date;

public class SerializedTransactionDetails implements Serializable {
    private static final long serialVersionUID = 0L;

    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseTime;

    public final String packageName;
    public final PurchaseState purchaseState;
    public final String developerPayload;

    public SerializedTransactionDetails(TransactionDetails transactionDetails) {
        // Parsed once per construction; this result fills the last three fields.
        PurchaseData data = transactionDetails.purchaseInfo.parseResponseData();

        productId = transactionDetails.productId;
        orderId = transactionDetails.orderId;
        purchaseToken = transactionDetails.purchaseToken;
        purchaseTime = transactionDetails.purchaseTime;

        packageName = data.packageName;
        purchaseState = data.purchaseState;
        developerPayload = data.developerPayload;
    }
}
