/*
 * Listener for balance loads, balance changes and the loaded recharge history list.
 */
package unnamed;

import java.util.List;

public interface BalanceCallbacks {

    interface BalanceListener {
        void onBalanceLoaded(double newBalance);

        void onRechargeListLoaded(List<RechargeItem> items);

        void onBalanceChanged(double balance);
    }
}
