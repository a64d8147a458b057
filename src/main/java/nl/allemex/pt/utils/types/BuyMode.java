package nl.allemex.pt.utils.types;

public enum BuyMode {
	// Can be REBUY OR NORMAL
	NORMAL, REBUY
}
