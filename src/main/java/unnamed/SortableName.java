/*
 * Serializable record whose natural order is by name alone, using String.compareTo. A null name in
 * either object throws NullPointerException.
 */
package unnamed;

import java.io.Serializable;

public class SortableName implements Serializable, Comparable{

    public String name;
    public int score;
    public int index;
    public int code;
    public Boolean flagged;
    public int rank;
    public double weight;
    public int level;
    public int count;

    public int compareByName(SortableName other){
        return name.compareTo(other.name);
    }
    @Override
    public int compareTo(Object other) {
        return compareByName((SortableName) other);
    }
}
