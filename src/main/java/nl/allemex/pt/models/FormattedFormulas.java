package nl.allemex.pt.models;

import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FormattedFormulas {
    private static final Logger log = LogManager.getLogger(FormattedFormulas.class);
    private String originalformula;
    private String formulaNice;

    public FormattedFormulas(String originalformula, String formulaNice) {
        try {
            // Adds spaces around < and > only when both neighbours are letters or digits. For
            // example, "a<b" becomes "a < b", while "a<=b" and "a < b" stay as they are.
            originalformula = originalformula.replaceAll("([a-zA-Z0-9])<([a-zA-Z0-9])", "$1 < $2");
            originalformula = originalformula.replaceAll("([a-zA-Z0-9])>([a-zA-Z0-9])", "$1 > $2");
        } catch (Exception e) {
            DisplayThrottle.tryNotifyLogged("FORMATTEDFORMULAERROR", e.getMessage(), 1, log);
        }

        this.originalformula = originalformula;
        this.formulaNice = formulaNice;
    }

    public String getOriginalformula() {
        return this.originalformula;
    }

    public String getFormulaNice() {
        return this.formulaNice;
    }

    public void setOriginalformula(String originalformula) {
        this.originalformula = originalformula;
    }

    public void setFormulaNice(String formulaNice) {
        this.formulaNice = formulaNice;
    }
}
