/*
 * Easing curves that map elapsed time to a value, as CubicEasing implements them.
 */
package unnamed;

public interface Easing {
    double easeOut(double time, double start, double end, double duration);

    double easeInOut(double time, double start, double end, double duration);
}
