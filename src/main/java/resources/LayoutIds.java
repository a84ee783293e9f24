/*
 * Holds three fixed int constants under layout names; the private constructor blocks
 * instantiation.
 */
package resources;

public final class LayoutIds {
    public static final int layoutOne = 0x7f0b0073;
    public static final int layoutTwo = 0x7f0b0074;
    public static final int layoutThree = 0x7f0b007b;

    private LayoutIds() {
    }
}
