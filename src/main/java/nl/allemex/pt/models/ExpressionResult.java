/*
 * Pairs a result stored as a plain Object with a ValueKind tag. Readers use getType to decide how
 * to cast what getResult returns.
 */
package nl.allemex.pt.models;

import nl.allemex.pt.utils.types.ValueKind;

public class ExpressionResult {
    private ValueKind type;
    private Object result;

    public ValueKind getType() {
        return this.type;
    }

    public Object getResult() {
        return this.result;
    }

    public void setType(ValueKind type) {
        this.type = type;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ExpressionResult(ValueKind type, Object result) {
        this.type = type;
        this.result = result;
    }
}
