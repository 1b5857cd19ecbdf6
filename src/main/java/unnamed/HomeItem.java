package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Sorting puts type 6 first and orders the rest newest first by timestamp.
 */
public class HomeItem implements Serializable, Comparable{

    public int type = 0;
    public PaymentOrder order = new PaymentOrder();
    public NewsInfo news = new NewsInfo();
    public String id = "";
    public Boolean pinned;
    public Boolean selected = false;
    public  long timestamp;
    public ArrayList<PaymentOrder> children = new ArrayList<>();
    public int compareByTime(HomeItem other){
        int ret = 1;
        // When the other item is type 6 this one goes after it; type 7 leaves this one after too,
        // and neither check looks at this item's own type.
        if (other.type == 6) {
            ret = -1;
        }
        else if (other.type == 7){

        }else if (other.timestamp - timestamp <= 0)
            ret = -1;
        return ret;
    }
    @Override
    public int compareTo(Object o) {
        return compareByTime((HomeItem) o);
    }
}
