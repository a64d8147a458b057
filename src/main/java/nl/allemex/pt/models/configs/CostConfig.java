/*
 * Bundles a numeric cost with a flag saying whether it is a percentage and a formula string, in a
 * mutable holder.
 */
package nl.allemex.pt.models.configs;

public class CostConfig {

    private boolean percentage;
    private double value;
    private String formula;

    /**
     * Takes the value first and the percentage flag second, unlike the field order above.
     */
    public CostConfig(double value, boolean percentage, String formula) {
        this.percentage = percentage;
        this.value = value;
        this.formula = formula;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public double getValue() {
        return value;
    }

    public String getFormula() {
        return formula;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
