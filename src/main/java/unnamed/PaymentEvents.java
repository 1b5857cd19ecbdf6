/*
 * Event payloads for EventBus.getSessionHandle(). OrderApi posts most of them and OrderListAdapter
 * posts PayRequestEvent. Each class only stores its constructor arguments in public fields.
 * requestCode fields carry the callerId given to OrderApi, so a subscriber can match a result to
 * its request.
 */
package unnamed;

import java.util.ArrayList;

public class PaymentEvents {

    public static class TextEvent {
        public String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }

    /**
     * code is the server errorCode or -1, message is errorMessage or fallback text, and data is
     * the reply's data as text.
     */
    public static class PickResultEvent {
        public int code;
        public String message;
        public String data;

        public PickResultEvent (int code, String message, String data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * Built by OrderListAdapter's pay button. payGateType is -1 when the order had none.
     */
    public static class PayRequestEvent {
        public String studentId;
        public String studentOrderId;
        public String orderNo;
        public String feeName;
        public String amount;
        public int payGateType;

        public PayRequestEvent(String studentId, String studentOrderId, String orderNo, String feeName, String amount, int payGateType) {
            this.studentId = studentId;
            this.studentOrderId = studentOrderId;
            this.orderNo = orderNo;
            this.feeName = feeName;
            this.amount = amount;
            this.payGateType = payGateType;
        }
    }

    /**
     * OrderApi.clearTradeId posts this with success true on errorCode 0 and posts nothing
     * otherwise.
     */
    public static class ClearTradeIdEvent {
        public Boolean success;
        public int requestCode;

        public ClearTradeIdEvent(Boolean success, int requestCode) {
            this.success = success;
            this.requestCode = requestCode;
        }
    }

    public static class FeeRateEvent {
        public FeeRates feeRates;

        public FeeRateEvent(FeeRates feeRates) {
            this.feeRates = feeRates;
        }
    }

    public static class PayStatusEvent {
        public int payStatus;
        public int requestCode;

        public PayStatusEvent(int payStatus, int requestCode) {
            this.payStatus = payStatus;
            this.requestCode = requestCode;
        }
    }

    /**
     * orderStatus.count holds the order status, the server errorCode or -1, as filled by
     * fetchOrderStatus.
     */
    public static class OrderStatusEvent {
        public StoredRecord orderStatus;
        public int requestCode;

        public OrderStatusEvent(StoredRecord orderStatus, int requestCode) {
            this.orderStatus = orderStatus;
            this.requestCode = requestCode;
        }
    }

    public static class UnlockOrderEvent {
        public Boolean unlocked;
        public int requestCode;

        /**
         * The constructor takes requestCode first, the reverse of the field order, so callers pass
         * (callerId, unlocked).
         */
        public UnlockOrderEvent(int requestCode, Boolean unlocked) {
            this.unlocked = unlocked;
            this.requestCode = requestCode;
        }
    }

    /**
     * From payOrder: html holds the server page text on success and an error text or code
     * otherwise.
     */
    public static class PayResultEvent {
        public int errorCode;
        public String tradeId;
        public String html;

        public PayResultEvent(int errorCode, String tradeId, String html) {
            this.tradeId = tradeId;
            this.html = html;
            this.errorCode = errorCode;
        }
    }

    public static class OrderDetailEvent {
        public OrderDetail orderDetail;

        public OrderDetailEvent(OrderDetail orderDetail) {
            this.orderDetail = orderDetail;
        }
    }

    public static class OrderListEvent {
        public ArrayList<PaymentOrder> orders = new ArrayList<>();
        public int requestCode;

        /**
         * The initializer's list is discarded for the argument, so the event holds the very list
         * that fetchOrderList also returns.
         */
        public OrderListEvent (ArrayList orders, int requestCode) {
            this.requestCode = requestCode;
            this.orders = orders;
        }
    }
}
