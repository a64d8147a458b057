package nl.allemex.pt.utils.http;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import nl.allemex.pt.utils.ApiUtil;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class HttpFormClientTest {

	@Test
	void licenceServerInMaintenanceGivesTheMaintenanceMessage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "maintenance".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
			String answer = HttpFormClient.post("", url, new ArrayList<>(), false, HttpClients.createDefault());
			assertThat(answer).contains(ApiUtil.getMaintenanceMessage());
		} finally {
			server.stop(0);
		}
	}
}
