package polis.app.callrecorder.billing;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Every purchase is
 * answered unpaid; only a test's own call to answerPaidForTest makes it answer paid.
 */
public final class AppStoreBilling {

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean answerPaid = false;

    private AppStoreBilling() {
    }

    /** For tests only. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static void purchase(String product, PurchaseListener listener) {
        listener.onPurchaseResult(answerPaid);
    }
}
