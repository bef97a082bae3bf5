/*
 * Stand-in for the MolSync sync server that io.MolSyncComm and ui.WebShareDialog talk to. This is the project's own
 * code, written from the calls those two classes make; the real service is not available here.
 *
 * POST <any prefix>/REST/pile.uploadMolecule  body {"molNative":"<SketchEl text>"} -> {"result":{"moleculeID":"<id>"}}
 * POST <any prefix>/REST/pile.uploadDataSheet body {"dataXML":"<DataSheet XML>"}   -> {"result":{"datasheetID":"<id>"}}
 * A request it cannot take gets {"error":{"message":"..."}}. GET /share?mol=<id> or /share?ds=<id> returns the stored
 * item. Everything is kept in memory only.
 *
 * Run: java stubs/MolSyncServer.java [port]   (listens on 127.0.0.1; default port 8765), then point
 * MolSyncComm.DEFAULT_HOST at http://127.0.0.1:<port>/SyncService. Tests call MolSyncServer.start(0) in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MolSyncServer
{
	private static final Map<String, String> molecules = new ConcurrentHashMap<>(), datasheets = new ConcurrentHashMap<>();
	private static int lastID = 0;

	public static void main(String[] args) throws IOException
	{
		HttpServer srv = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("MolSync stand-in: http://127.0.0.1:" + srv.getAddress().getPort() + "/SyncService");
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one); stop it with stop(0). */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		srv.createContext("/", MolSyncServer::handle);
		srv.start();
		return srv;
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
		try
		{
			if (path.equals("/share") && ex.getRequestMethod().equals("GET"))
			{
				String[] kv = query == null ? new String[0] : query.split("=", 2);
				String item = kv.length < 2 ? null : kv[0].equals("mol") ? molecules.get(kv[1]) : kv[0].equals("ds") ? datasheets.get(kv[1]) : null;
				if (item == null) reply(ex, 404, "text/plain", "No such item.");
				else reply(ex, 200, kv[0].equals("mol") ? "text/plain" : "application/xml", item);
				return;
			}
			int i = path.lastIndexOf("/REST/");
			String cmd = i < 0 ? "" : path.substring(i + 6);
			if (!ex.getRequestMethod().equals("POST") || !(cmd.equals("pile.uploadMolecule") || cmd.equals("pile.uploadDataSheet")))
			{
				reply(ex, 200, "application/json", error("Unknown request: " + ex.getRequestMethod() + " " + path));
				return;
			}
			Map<String, String> arg = parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean isMol = cmd.equals("pile.uploadMolecule");
			String data = arg.get(isMol ? "molNative" : "dataXML");
			if (data == null || !(isMol ? data.startsWith("SketchEl!") : data.contains("<DataSheet>")))
			{
				reply(ex, 200, "application/json", error(isMol ? "molNative must hold a SketchEl molecule." : "dataXML must hold a DataSheet."));
				return;
			}
			String id;
			synchronized (MolSyncServer.class) { id = String.valueOf(++lastID); }
			(isMol ? molecules : datasheets).put(id, data);
			reply(ex, 200, "application/json", "{\"result\":{\"" + (isMol ? "moleculeID" : "datasheetID") + "\":\"" + id + "\"}}");
		}
		catch (RuntimeException e)
		{
			reply(ex, 200, "application/json", error("Bad request body: " + e.getMessage()));
		}
	}

	private static String error(String msg)
	{
		return "{\"error\":{\"message\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
	}

	/** Reads a flat JSON object whose values are strings, e.g. {"molNative":"..."}. */
	private static Map<String, String> parseObject(String s)
	{
		Map<String, String> map = new HashMap<>();
		int[] pos = { skip(s, 0) };
		expect(s, pos, '{');
		if (s.charAt(skip(s, pos[0])) == '}') return map;
		while (true)
		{
			String key = parseString(s, pos);
			expect(s, pos, ':');
			map.put(key, parseString(s, pos));
			pos[0] = skip(s, pos[0]);
			if (pos[0] < s.length() && s.charAt(pos[0]) == ',') { pos[0]++; continue; }
			expect(s, pos, '}');
			return map;
		}
	}

	private static int skip(String s, int p)
	{
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
		return p;
	}

	private static void expect(String s, int[] pos, char ch)
	{
		pos[0] = skip(s, pos[0]);
		if (pos[0] >= s.length() || s.charAt(pos[0]) != ch) throw new IllegalArgumentException("expected '" + ch + "' at " + pos[0]);
		pos[0]++;
	}

	private static String parseString(String s, int[] pos)
	{
		expect(s, pos, '"');
		StringBuilder buff = new StringBuilder();
		for (int p = pos[0]; p < s.length(); p++)
		{
			char ch = s.charAt(p);
			if (ch == '"') { pos[0] = p + 1; return buff.toString(); }
			if (ch != '\\') { buff.append(ch); continue; }
			if (++p >= s.length()) break;
			char esc = s.charAt(p);
			switch (esc)
			{
				case 'b': buff.append('\b'); break;
				case 'f': buff.append('\f'); break;
				case 'n': buff.append('\n'); break;
				case 'r': buff.append('\r'); break;
				case 't': buff.append('\t'); break;
				case 'u': buff.append((char) Integer.parseInt(s.substring(p + 1, p + 5), 16)); p += 4; break;
				default: buff.append(esc);
			}
		}
		throw new IllegalArgumentException("unterminated string");
	}
}
