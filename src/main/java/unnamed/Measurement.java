package unnamed;

/**
 * A value with its precision; CCLocationService uses them as a distance in metres and a time in
 * milliseconds.
 */
public class Measurement {

    private final double value;
    private final int precision;

    public Measurement(double value, int precision) {
        this.value = value;
        this.precision = precision;
    }

    public double getValue() {
        return value;
    }

    public int getPrecision() {
        return precision;
    }
}
