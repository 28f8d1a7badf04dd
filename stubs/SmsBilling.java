/**
 * Stand-in for the operator's SMS billing, which cannot be had here. It sends nothing and always
 * answers unpaid, unless a test's own call to setPaid says otherwise.
 */
public final class SmsBilling {
    private static boolean paid;

    public static void setPaid(boolean on) {
        paid = on;
    }

    /**
     * Asks the operator to charge for feature; true when it was paid.
     */
    public static boolean requestPayment(int feature) {
        return paid;
    }
}
