/*
 * Holds one fixed int constant under a drawable name; the private constructor blocks
 * instantiation.
 */
package resources;

public final class DrawableIds {
    public static final int drawableId = 0x7f07012b;

    private DrawableIds() {
    }
}
