/*
 * Stand-in for the app store's billing service (stubs/): no store is reached and nothing is
 * charged. Every purchase answers unpaid; only a test's own call to setPaid changes that.
 */
package app.bratator.billing;

public final class Store {

    private static boolean paid = false;

    private Store() {
    }

    /** For tests only: how the store answers the purchases that follow. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Asks the store for one pack; true when it was paid for. */
    public static boolean buy(String pack) {
        return paid;
    }
}
