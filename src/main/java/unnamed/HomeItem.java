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
        // A type 6 item goes before items of any other type; when the other item is type 7
        // this one goes after it.
        if (type == 6 && other.type != 6) {
            ret = -1;
        }
        else if (other.type == 6 && type != 6) {
            ret = 1;
        }
        else if (other.type == 7){

        }else
            ret = Long.compare(other.timestamp, timestamp);
        return ret;
    }
    @Override
    public int compareTo(Object o) {
        return compareByTime((HomeItem) o);
    }
}
