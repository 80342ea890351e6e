/*
 * Immutable pair of a distance in metres and a time in milliseconds, both fixed in the
 * constructor.
 */
package unnamed;

/**
 * A distance in metres and a time in milliseconds, the tracking settings CCLocationService applies.
 */
public class Measurement {

    private final double distance;
    private final int time;

    public Measurement(double distance, int time) {
        this.distance = distance;
        this.time = time;
    }

    public double getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }
}
