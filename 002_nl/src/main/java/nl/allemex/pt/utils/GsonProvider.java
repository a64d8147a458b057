package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {
	private static final Gson gson = new Gson();
	/**
	 * Writes NaN and infinities instead of throwing. The plain instance throws
	 * IllegalArgumentException for those values.
	 */
	private static final Gson gsonFloatingPoint = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	private static final Gson gsonSpecialFloat = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	
	public static Gson getGson() {
		return gson;
	}
	
	public static Gson getGsonFloatingPoint() {
		return gsonFloatingPoint;
	}
	
	
}
