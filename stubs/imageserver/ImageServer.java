/*
 * Stand-in for the forecast map image server (medard-online.cz), which can't be reached here.
 * It answers /scripts/getimage.php with a PNG drawn from the request's parameters: the size
 * from the domain, the colour from the variable and a white bar that moves with the offset.
 * Air-quality variables are drawn only on the "q" domains, the others only on the plain ones.
 * A request it can't draw (a parameter missing or unknown) gets 404. The app reaches it
 * unchanged through the JVM's proxy settings http.proxyHost and http.proxyPort.
 */
package imageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class ImageServer {
	/** Map size for each domain code, with or without the air-quality "q" prefix. */
	static final Map<String, int[]> SIZES = Map.of("1", new int[] {320, 240}, "2", new int[] {240, 160});
	static final Map<String, Color> COLOURS = Map.of(
			"precip", new Color(30, 90, 220), "cloud", new Color(128, 128, 128),
			"temp", new Color(220, 40, 40), "wv", new Color(40, 170, 60),
			"O3", new Color(140, 60, 200), "PM10", new Color(150, 100, 40),
			"NO2", new Color(240, 150, 0));
	static final Set<String> AIR_QUALITY = Set.of("O3", "PM10", "NO2");

	/** Starts the server on a loopback port (0 picks a free one). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/scripts/getimage.php", ImageServer::handle);
		server.start();
		return server;
	}

	/** Width and height of the map for a domain parameter, null when unknown. */
	static int[] size(String domain) {
		return domain == null ? null : SIZES.get(domain.startsWith("q") ? domain.substring(1) : domain);
	}

	/** Draws the map for the given parameters, or returns null when it can't. */
	static BufferedImage draw(Map<String, String> params) {
		int[] size = size(params.get("domain"));
		Color colour = COLOURS.get(params.get("variable"));
		int offset;
		try {
			offset = Integer.parseInt(params.get("offset"));
		} catch (NumberFormatException e) {
			return null;
		}
		if (size == null || colour == null || params.get("initDate") == null || offset < 0 || offset > 72
				|| params.get("domain").startsWith("q") != AIR_QUALITY.contains(params.get("variable"))) {
			return null;
		}
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, size[0], size[1]);
		g.setColor(Color.WHITE);
		g.fillRect(barX(size[0], offset), 0, 4, size[1]);
		g.dispose();
		return image;
	}

	/** Left edge of the offset bar. */
	static int barX(int width, int offset) {
		return offset * (width - 4) / 72;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		BufferedImage image = draw(params);
		if (image == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}
}
