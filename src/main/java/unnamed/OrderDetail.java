package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 缴费订单详情，由OrderApi从订单详情接口解析
 */
public class OrderDetail {
    public long feeId;
    public String studentTagIds;
    public String srcid;
    public String endTime;
    public String helpJid;
    public String srccts;
    public String actType;
    public long studentId;
    public String fromActid;
    public double totalAmount;
    public String className;
    public long unlockTime;
    public long studentOrderId;
    public String cts;
    public String tradeId;
    public int status;
    public String classId;
    public int paymentType;
    public int payGateType;
    public boolean unsealed;
    public String lastOperator;
    public int orderStatus;
    public int payStatus;
    public String random;
    public String feeName;
    public String orgName;
    public String codeId;
    public String orderNo;
    public String studentName;
    public int routingStatus;
    public String notes;
    public JSONObject detailInfo;
    public boolean editable;
    public ArrayList<OrderDetailItem> detailInfoList;
}
