package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One education-payment order as OrderApi.fetchOrderDetail reads it from the billing server and
 * OrderProfileAct and RefundOrderToDoAct show it.
 */
public class OrderDetail {
    /**
     * Any field the reader leaves unset keeps its Java default of 0, false or null.
     */
    public long feeId;
    public String studentTagIds;
    public String srcid;
    /** The pay deadline as year-month-day. */
    public String endTime;
    public String helpJid;
    public String srccts;
    public String actType;
    public long studentId;
    public String fromActid;
    /**
     * A double carries binary rounding, so 0.1 + 0.2 gives 0.30000000000000004.
     */
    public double amount;
    public String className;
    public long unlockTime;
    public long studentOrderId;
    public String createTime;
    public String tradeId;
    /** 1 waiting for payment, 2 paid, 3 done, 4 contact customer service. */
    public int status;
    public String classId;
    /** 1, 2 and 3 let the order be paid; any other value counts as past the deadline. */
    public int deadlineState;
    /** -1 when the server gave no gateway. */
    public int payGateType;
    /** The parent still has to pick the items of a multi-choice order. */
    public boolean needsPick;
    /** Jid of the user who last locked the order. */
    public String lockerJid;
    /** 0 or 100 free, 150 locked by lockerJid, 155 batch payment by a teacher, 18 changed. */
    public int lockStatus;
    public int payStatus;
    public String random;
    public String feeName;
    public String schoolName;
    public String codeId;
    public String orderNo;
    public String studentName;
    public int routingStatus;
    public String basis;
    /** Fee name to amount, for orders that are not multi-choice. */
    public JSONObject detailMap;
    /** The parent picks the items and quantities to pay for. */
    public boolean multiChoice;
    public ArrayList<OrderDetailItem> details;
}
