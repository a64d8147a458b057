package nl.allemex.pt.utils.types;

public enum SellMode {
    // Can be NORMAL or panic or pending
    NORMAL, PANIC, PENDING
}
