package unnamed;

/**
 * 各支付渠道的手续费率与金额；status为-1表示请求失败，0表示成功
 */
public class FeeRates {
    public int status;
    public boolean hasWechatPay;
    public double wechatPayRate;
    public double wechatPayAmount;
    public boolean hasCcb;
    public double ccbRate;
    public double ccbAmount;
    public boolean hasUnionPay;
    public double unionPayRate;
    public double unionPayAmount;
    public boolean hasAliPay;
    public double aliPayRate;
    public double aliPayAmount;
    public boolean hasAliPaySpecial;
    public double aliPaySpecialRate;
    public double aliPaySpecialAmount;
}
