/*
 * Holds one fixed int constant under a dimension name; the private constructor blocks
 * instantiation.
 */
package dimens;

public final class DimenIds {
    public static final int dimenId = 0x7f070088;

    private DimenIds() {
    }
}
