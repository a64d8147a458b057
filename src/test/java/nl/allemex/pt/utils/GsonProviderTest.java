package nl.allemex.pt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import nl.allemex.pt.models.StoplossData;

import org.junit.jupiter.api.Test;

/**
 * Backups of positions and order data hold LocalDateTime fields.
 */
class GsonProviderTest {

	@Test
	void localDateTimeFieldsSurviveAJsonBackup() {
		StoplossData data = new StoplossData();
		data.setLastStoplossAccess(LocalDateTime.of(2021, 3, 4, 5, 6, 7, 8));

		String json = GsonProvider.getGsonFloatingPoint().toJson(data);
		assertTrue(json.contains("\"date\":{\"year\":2021,\"month\":3,\"day\":4}"));

		StoplossData back = GsonProvider.getGson().fromJson(json, StoplossData.class);
		assertEquals(data.getLastStoplossAccess(), back.getLastStoplossAccess());
	}
}
