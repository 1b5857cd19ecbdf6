/*
 * One detail row of an OrderDetail: its detailId and SortableName entries, null when there was no
 * userPick.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDetailItem implements Serializable
{
    public ArrayList<SortableName> items;
    public int detailId;
}
