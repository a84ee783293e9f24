/*
 * Holds one fixed int constant under a string name; the private constructor blocks instantiation.
 */
package resources;

public final class StringIds {
    public static final int stringId = 0x7f050300;

    private StringIds() {
    }
}
