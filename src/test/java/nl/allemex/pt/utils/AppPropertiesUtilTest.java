package nl.allemex.pt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.allemex.pt.utils.types.ConfigSection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An old application.properties in the working directory is read at construction; absent keys
 * take their defaults.
 */
class AppPropertiesUtilTest {

	private final File file = new File("application.properties");

	@AfterEach
	void cleanUp() {
		file.delete();
		ConfigApi.getCachedProperties().remove(ConfigSection.APPLICATION);
	}

	@Test
	void legacyPropertiesAreReadWithDefaults() throws Exception {
		Files.write(file.toPath(), "server.port = 8090\nserver.language = nlnl\n".getBytes(StandardCharsets.UTF_8));

		AppPropertiesUtil properties = new AppPropertiesUtil();

		assertEquals(8090, properties.getPort());
		assertEquals("NLNL", properties.getLanguage());
		assertEquals("USD", properties.getCurrency());
		assertEquals("0.0.0.0", properties.getServerAddress());
		assertEquals("/", properties.getContextPath());
	}
}
