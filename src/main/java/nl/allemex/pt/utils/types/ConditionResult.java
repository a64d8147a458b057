/*
 * Outcome of a condition check: TRUE plus several FALSE variants, which getBoolean collapses so
 * only TRUE maps to true.
 */
package nl.allemex.pt.utils.types;

public enum ConditionResult {
    TRUE,
    FALSE,
    FALSE_SPREAD,
    FALSE_CROSS,
    FALSE_LE,
    FALSE_SM,
    FALSE_LBLM;

    public boolean getBoolean() {
        switch (this) {
            case TRUE:
                return true;
            case FALSE:
            case FALSE_SPREAD:
            case FALSE_CROSS:
            case FALSE_LE:
            case FALSE_SM:
            case FALSE_LBLM:
            default:
                return false;
        }
    }

}
