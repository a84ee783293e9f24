/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package prirorex;

public abstract class BaseMarkerC {
}
