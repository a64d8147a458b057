/*
 * Stores a formula in two forms: the given raw text, with spaces put around bare < and > signs,
 * and a display version kept exactly as passed.
 */
package nl.allemex.pt.models;

import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FormattedFormulas {
    private static final Logger log = LogManager.getLogger(FormattedFormulas.class);
    private String originalFormula;
    private String formulaNice;

    public FormattedFormulas(String originalFormula, String formulaNice) {
        try {
            // Spaces go in only when a letter or digit sits on both sides, so a<b becomes a < b
            // and 1>2 becomes 1 > 2, while a<=b and a <b stay as they are.
            originalFormula = originalFormula.replaceAll("([a-zA-Z0-9])<([a-zA-Z0-9])", "$1 < $2");
            originalFormula = originalFormula.replaceAll("([a-zA-Z0-9])>([a-zA-Z0-9])", "$1 > $2");
        } catch (Exception e) {
            // If the regex step throws, for instance on a null formula, the message goes to
            // DisplayThrottle under a fixed key and the value as it stands is still stored.
            DisplayThrottle.tryNotifyLogged("FORMATTEDFORMULAERROR", e.getMessage(), 1, log);
        }

        this.originalFormula = originalFormula;
        this.formulaNice = formulaNice;
    }

    public String getOriginalFormula() {
        return this.originalFormula;
    }

    public String getFormulaNice() {
        return this.formulaNice;
    }

    public void setOriginalFormula(String originalFormula) {
        this.originalFormula = originalFormula;
    }

    public void setFormulaNice(String formulaNice) {
        this.formulaNice = formulaNice;
    }
}
