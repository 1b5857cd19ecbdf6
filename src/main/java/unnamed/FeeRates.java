package unnamed;

/**
 * The fee of each pay channel for one order, as OrderApi.fetchFeeRates reads it: the rate, the
 * total to pay with the fee, and whether the server offers the channel. code is 0 once loaded.
 */
public class FeeRates {
    /**
     * A new FeeRates has every rate and total at 0 and every channel disabled.
     */
    public int code;
    public double wxRate;
    public double wxTotal;
    public boolean wxEnabled;
    /** CCB (建行). */
    public double jhRate;
    public double jhTotal;
    public boolean jhEnabled;
    public double unionRate;
    public double unionTotal;
    public boolean unionEnabled;
    public double aliRate;
    public double aliTotal;
    public boolean aliEnabled;
    /** The K12 Alipay channel. */
    public double aliK12Rate;
    public double aliK12Total;
    public boolean aliK12Enabled;
}
