/*
 * Holder for one recharge history entry: description, amount and change time as the server sent
 * them.
 */
package unnamed;

public class RechargeItem {
    public String description;
    public double amount;
    public String changedTime;
}
