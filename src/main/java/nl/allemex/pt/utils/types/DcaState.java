package nl.allemex.pt.utils.types;

public enum DcaState {
	ENABLED, DISABLED, UNKNOWN
}
