/**
 * Holds two public static int counters, each starting at zero, shared program-wide.
 */
public class Counters {
    public static int count = 0;
    public static int total = 0;
}
