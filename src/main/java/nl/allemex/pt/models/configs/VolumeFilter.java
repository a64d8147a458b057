/*
 * Mutable pair of an integer value and a boolean isTop flag.
 */
package nl.allemex.pt.models.configs;

public class VolumeFilter {

    private boolean isTop;
    private int value;

    /**
     * The one-argument form sets isTop to false.
     */
    public VolumeFilter(int value) {
        this(false, value);
    }

    public VolumeFilter(boolean isTop, int value) {
        this.isTop = isTop;
        this.value = value;
    }

    public boolean isTop() {
        return isTop;
    }

    public int getValue() {
        return value;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
