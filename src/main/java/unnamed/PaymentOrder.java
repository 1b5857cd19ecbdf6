/*
 * Serializable order record whose public fields are set by other code. HomeAdapter reads the
 * title, dates, child name, amount, url and ids from it.
 */
package unnamed;

import java.io.Serializable;

public class PaymentOrder implements Serializable {
    public String orderId;
    public String title;
    public String subtitle;
    /**
     * HomeAdapter shows -1 and -2 as fixed texts instead of a number.
     */
    public double amount;
    public int type;
    public String url;
    public long timestamp;
    public int itemCount;
    public int selectedIndex = -1;
    public String logoUrl;
    public Boolean canPay;
    public String statusText;
    public String dateText;
    public String childName;
    public long dueTime;

    public String studentOrderId;

    public String payerName;
    public String schoolName;
    public String className;
    public String remark;
    public String orderNo;
    public long studentId;
    public int status;
    public long updatedAt;
    public Boolean paid;
    public Boolean overdue;

    public long deadline;
    public int flag;
    public String tradeNo;
    public String createTime;

}
