/*
 * Enumerates four constants whose empty parentheses just call the implicit no-argument
 * constructor.
 */
package nl.allemex.pt.utils.constants;

public enum SellType {
    NORMAL(),
    PANIC(),
    PENDING(),
    FORCE();
}
