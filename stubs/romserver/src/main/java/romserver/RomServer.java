package romserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import hprose.common.HproseContext;
import hprose.io.ByteBufferStream;
import hprose.server.HproseService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ROM catalogue and download server (not the real one): an hprose 1.5.0 service
 * (list, search, get, getVersion) on the JDK's HttpServer, answering RPC on every path, and a file
 * server for roms/&lt;type&gt;/&lt;id&gt;.zip and bios/&lt;name&gt; with Range support. The same handler
 * also serves HTTPS on port 443, with a self-signed certificate for *.romsite.example that the build
 * makes (romserver.p12). Everything comes from roms.txt: the ROM and BIOS files are made from it
 * (seeded bytes of the listed size).
 */
public class RomServer extends HproseService implements HttpHandler {
	static final int PAGE_SIZE = 3;
	static final Map<String, String> EXT = new HashMap<String, String>();
	static {
		EXT.put("fc", ".nes");
		EXT.put("sfc", ".smc");
		EXT.put("gba", ".gba");
		EXT.put("md", ".bin");
		EXT.put("psx", ".bin");
	}

	/** Newest app version; read from roms.txt, a test may lower it. */
	public int versionCode;
	public String versionName;
	/** Sends files without a length (chunked); a test may set it. */
	public boolean chunked;
	private final List<String[]> roms = new ArrayList<String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static RomServer running;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private RomServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				RomServer.class.getResourceAsStream("roms.txt"), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.split("\\|");
			if (f[0].equals("version")) {
				versionCode = Integer.parseInt(f[1]);
				versionName = f[2];
			}
			else if (f[0].equals("bios")) {
				files.put("bios/" + f[1], bytes(f[1], Integer.parseInt(f[2])));
			}
			else if (f[0].equals("rom")) {
				roms.add(f);
				String entry = f.length > 11 ? f[3] + "/EBOOT.PBP" : f[3] + EXT.get(f[1]);
				files.put(link(f), zip(entry, bytes(f[2], Integer.parseInt(f[10]))));
			}
		}
		in.close();
		files.put("bios/gba_bios.zip", zip("gba_bios.bin", bytes("gba_bios", 16)));
		add(new String[] { "list", "search", "get", "getVersion" }, this);
	}

	private static byte[] bytes(String seed, int kb) {
		byte[] b = new byte[kb * 1024];
		new Random(seed.hashCode()).nextBytes(b);
		return b;
	}

	private static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		ZipEntry e = new ZipEntry(name);
		e.setTime(0);
		zos.putNextEntry(e);
		zos.write(data);
		zos.close();
		return bos.toByteArray();
	}

	private static String link(String[] f) {
		return "roms/" + f[1] + "/" + f[2] + ".zip";
	}

	private HashMap<String, Object> item(String[] f) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("id", f[2]);
		m.put("title", f[3]);
		m.put("title_pic", "pics/" + f[1] + "/" + f[2] + ".png");
		m.put("game_type", f[6]);
		m.put("game_lng", f[7]);
		m.put("game_point", Integer.valueOf(f[8]));
		m.put("click_point", Integer.valueOf(f[9]));
		m.put("game_size", String.format("%.1fKB", files.get(link(f)).length / 1024.0));
		return m;
	}

	private List<HashMap<String, Object>> page(String type, int category, String query, int page, int region) {
		List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
		for (String[] f : roms) {
			if (f[1].equals(type) && (region == 0 || Integer.parseInt(f[4]) == region)
					&& (category == 0 || Integer.parseInt(f[5]) == category)
					&& (query == null || f[3].toLowerCase().contains(query.toLowerCase()))) {
				found.add(item(f));
			}
		}
		int from = Math.min(page * PAGE_SIZE, found.size());
		return new ArrayList<HashMap<String, Object>>(found.subList(from, Math.min(from + PAGE_SIZE, found.size())));
	}

	public List<HashMap<String, Object>> list(String type, int category, String lang, int page, int region) {
		return page(type, category, null, page, region);
	}

	public List<HashMap<String, Object>> search(String type, String query, String lang, int page, int region) {
		return page(type, 0, query, page, region);
	}

	public HashMap<String, Object> get(String type, String id, String lang) {
		for (String[] f : roms) {
			if (f[1].equals(type) && f[2].equals(id)) {
				HashMap<String, Object> m = item(f);
				m.put("content_pics", Arrays.asList("pics/" + type + "/" + id + "_1.png", "pics/" + type + "/" + id + "_2.png"));
				HashMap<String, String> dl = new HashMap<String, String>();
				dl.put("link", link(f));
				m.put("dl", Arrays.asList(dl));
				return m;
			}
		}
		throw new IllegalArgumentException("no ROM " + type + "/" + id);
	}

	public Map<String, Object> getVersion(String pkg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("versionCode", versionCode);
		m.put("versionName", versionName);
		return m;
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] file = files.get(ex.getRequestURI().getPath().substring(1));
			if (file != null) {
				sendFile(ex, file);
			}
			else if (ex.getRequestURI().getPath().matches("/(roms|bios)/.*")) {
				ex.sendResponseHeaders(404, -1);
			}
			else {
				ByteBufferStream out;
				if (ex.getRequestMethod().equals("POST")) {
					ByteBufferStream in = new ByteBufferStream();
					in.readFrom(ex.getRequestBody());
					out = handle(in, new HproseContext());
				}
				else {
					out = doFunctionList(null, new HproseContext());
				}
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(200, 0);
				out.writeTo(ex.getResponseBody());
			}
		}
		finally {
			ex.close();
		}
	}

	private void sendFile(HttpExchange ex, byte[] file) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(range == null ? 200 : 206, chunked ? 0 : file.length - from);
		ex.getResponseBody().write(file, from, file.length - from);
	}

	private static SSLContext ssl() throws IOException {
		try {
			char[] password = "romserver".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(RomServer.class.getResourceAsStream("romserver.p12"), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			return ssl;
		}
		catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Starts the server on the port and HTTPS on port 443; stop() ends them. */
	public static RomServer start(int port) throws IOException {
		RomServer server = new RomServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/", server);
		server.https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		server.https.createContext("/", server);
		server.executor = Executors.newCachedThreadPool();
		server.http.setExecutor(server.executor);
		server.https.setExecutor(server.executor);
		server.http.start();
		server.https.start();
		running = server;
		return server;
	}

	public static void stop() {
		if (running != null) {
			running.http.stop(0);
			running.https.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
