/*
 * Process-wide last known balance, -1 until a value is stored; RechargeApi writes and reads it.
 */
package unnamed;

public class BalanceHolder {

    private static double balance=-1;

    public static double getBalance() {
        return balance;
    }

    public static void setBalance(double balance) {
        BalanceHolder.balance = balance;
    }
}
