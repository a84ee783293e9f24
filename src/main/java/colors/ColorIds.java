/*
 * Holds four fixed int constants under color names; the private constructor blocks instantiation.
 */
package colors;

public final class ColorIds {
    public static final int colorOne = 0x7f050032;
    public static final int colorTwo = 0x7f050033;
    public static final int colorThree = 0x7f050034;
    public static final int colorFour = 0x7f050035;

    private ColorIds() {
    }
}
