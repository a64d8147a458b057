package nl.allemex.pt.utils.types;

public enum DataAgeStatus {
	GOOD, BLACKLISTED
}
