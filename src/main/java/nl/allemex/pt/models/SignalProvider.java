package nl.allemex.pt.models;

public class SignalProvider {
    private final String name;
    private final boolean enabled;

    public SignalProvider(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }
}
