/*
 * Cubic easing curves in which start is an offset and end is the total change, both scaled over
 * duration.
 */
package unnamed;

public class CubicEasing implements Easing {

    @Override
    public double easeOut(double time, double start, double end, double duration) {
        // At time 0 this gives start, and at time == duration it gives start+end. With start 0 and
        // end 100, halfway gives 100*(-0.125+1) = 87.5.
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    @Override
    public double easeInOut(double time, double start, double end, double duration) {
        if ((time /= duration / 2) < 1) {
            return end / 2 * time * time * time + start;
        } else {
            return end / 2 * ((time -= 2) * time * time + 2) + start;
        }
    }

}
