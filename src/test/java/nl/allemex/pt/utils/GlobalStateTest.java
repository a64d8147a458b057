package nl.allemex.pt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import nl.allemex.pt.models.configs.VolumeFilter;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;

class GlobalStateTest {

	@Test
	void portInUseIsRefusedAndFreePortAccepted() throws Exception {
		int port;
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
			port = taken.getLocalPort();
			assertTrue(GlobalState.checkPortInUse("0.0.0.0", port).get().contains("already in use"));
		}
		assertFalse(GlobalState.checkPortInUse("0.0.0.0", port).isPresent());
		assertTrue(GlobalState.checkPortInUse("0.0.0.0", 70000).isPresent());
	}

	@Test
	void contextPathRules() {
		assertFalse(GlobalState.validateContextPath("/").isPresent());
		assertFalse(GlobalState.validateContextPath("/my-bot/2").isPresent());
		assertTrue(GlobalState.validateContextPath("").isPresent());
		assertTrue(GlobalState.validateContextPath("bot").isPresent());
		assertTrue(GlobalState.validateContextPath("/bot/").isPresent());
		assertTrue(GlobalState.validateContextPath("/my bot").isPresent());
		assertTrue(GlobalState.validateContextPath("//bot").isPresent());
	}

	@Test
	void encryptedTextReadsBackOnlyWithItsPassword() {
		String secret = GlobalState.encryptString("api-secret", "machine-1");
		assertNotEquals("api-secret", secret);
		assertEquals("api-secret", GlobalState.decryptString(secret, "machine-1"));
		assertThrows(EncryptionOperationNotPossibleException.class, () -> GlobalState.decryptString(secret, "machine-2"));
	}

	@Test
	void topVolumeFilterPassesOnlyTheHighestVolumes() {
		Map<String, BigDecimal> volumes = new HashMap<>();
		volumes.put("AAA", BigDecimal.valueOf(300));
		volumes.put("BBB", BigDecimal.valueOf(200));
		volumes.put("CCC", BigDecimal.valueOf(100));
		VolumeFilter top2 = new VolumeFilter(true, 2);
		assertTrue(GlobalState.isMinVolumeMet("BBB", 200, top2, volumes));
		assertFalse(GlobalState.isMinVolumeMet("CCC", 100, top2, volumes));
		assertTrue(GlobalState.isMaxVolumeMet("CCC", 100, top2, volumes));
		assertFalse(GlobalState.isMinVolumeMet("BBB", 200, new VolumeFilter(250), volumes));
	}

	@Test
	void machineIdIsStable() {
		assertEquals(GlobalState.getId(), GlobalState.getId());
	}
}
