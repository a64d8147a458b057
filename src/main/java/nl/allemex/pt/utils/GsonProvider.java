/*
 * Hands out two shared Gson instances that both encode LocalDateTime through the nested adapter;
 * the second also writes NaN and infinities. The adapter writes a date object and a time object,
 * and read rebuilds the value from those same seven integer fields, so both sides must keep the
 * same names.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;

public class GsonProvider {
	/**
	 * nullSafe maps JSON null to a null LocalDateTime, so null never reaches write, where
	 * value.getYear() would throw.
	 */
	private static final Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe()).create();
	/**
	 * Writes NaN and infinities instead of throwing. The plain instance throws
	 * IllegalArgumentException for those values.
	 */
	private static final Gson gsonFloatingPoint = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter().nullSafe()).serializeSpecialFloatingPointValues().create();
	private static final Gson gsonSpecialFloat = new GsonBuilder().serializeSpecialFloatingPointValues().create();
	
	public static Gson getGson() {
		return gson;
	}
	
	public static Gson getGsonFloatingPoint() {
		return gsonFloatingPoint;
	}

	/**
	 * LocalDateTime in the form reflection gave it on Java 8, where the JDK's fields were still
	 * open: {"date":{"year":..,"month":..,"day":..},"time":{"hour":..,"minute":..,"second":..,"nano":..}}.
	 */
	private static class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

		@Override
		public void write(JsonWriter out, LocalDateTime value) throws IOException {
			out.beginObject();
			out.name("date").beginObject()
					.name("year").value(value.getYear())
					.name("month").value(value.getMonthValue())
					.name("day").value(value.getDayOfMonth())
					.endObject();
			out.name("time").beginObject()
					.name("hour").value(value.getHour())
					.name("minute").value(value.getMinute())
					.name("second").value(value.getSecond())
					.name("nano").value(value.getNano())
					.endObject();
			out.endObject();
		}

		@Override
		public LocalDateTime read(JsonReader in) {
			// The whole value is read into a tree first, so field order in the input doesn't
			// matter. A missing "date" or "time" object, or a missing field, causes a
			// NullPointerException.
			JsonObject object = JsonParser.parseReader(in).getAsJsonObject();
			JsonObject date = object.getAsJsonObject("date");
			JsonObject time = object.getAsJsonObject("time");
			// LocalDateTime.of throws DateTimeException for out-of-range parts, such as month 13,
			// or day 30 with month 2.
			return LocalDateTime.of(date.get("year").getAsInt(), date.get("month").getAsInt(), date.get("day").getAsInt(),
					time.get("hour").getAsInt(), time.get("minute").getAsInt(), time.get("second").getAsInt(), time.get("nano").getAsInt());
		}
	}
}
