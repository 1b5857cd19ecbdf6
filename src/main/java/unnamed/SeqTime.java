/*
 * Holds an int sequence number paired with a long time.
 */
package unnamed;

public class SeqTime {
    public int seq;
    public long time;

    public SeqTime(int seq2, long time2){
        this.seq=seq2;
        this.time=time2;
    }
}
