package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the dictionary server and the talking-dictionary (audio) server, which cannot be
 * had here. It serves what lies under its data folder:
 * <ul>
 * <li>{@code …/dict?db=X&header} and {@code …/dict?db=X&record=N}: the files
 * {@code records/X/0 … records/X/n-1};</li>
 * <li>{@code …/strcmpN}, {@code …/audiolistN} and {@code …/playN} with {@code db=X} (or
 * {@code iso=X}): the files {@code strcmp}, {@code list} and {@code <word>.wav} of
 * {@code audio/X/}.</li>
 * </ul>
 * Run it with {@code java standin.StandInServer [port [data folder]]}; it binds 127.0.0.1.
 */
public class StandInServer
{
	final File _data;

	StandInServer(File data)
	{
		_data = data;
	}

	/**
	 * Starts a server on 127.0.0.1; port 0 takes a free one (see getAddress()).
	 */
	public static HttpServer start(int port, File data) throws IOException
	{
		StandInServer s = new StandInServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", s::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		HttpServer server = start(port, data);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + data);
	}

	static Map<String, String> parameters(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (query != null)
			for (String p : query.split("&"))
			{
				int i = p.indexOf('=');
				String key = i < 0 ? p : p.substring(0, i);
				String value = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8);
				map.put(key, value);
			}
		return map;
	}

	void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parameters(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/dict"))
				records(ex, q);
			else if (path.endsWith("/strcmpN") || path.endsWith("/audiolistN") || path.endsWith("/playN"))
				audio(ex, path.substring(path.lastIndexOf('/') + 1), q);
			else
				send(ex, 404, "text/plain", ("No such service: " + path).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	/**
	 * A file of folder by name, or null when there is none or the name leads out of the folder.
	 */
	static File child(File folder, String name) throws IOException
	{
		if (name == null)
			return null;
		File f = new File(folder, name);
		if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !f.exists())
			return null;
		return f;
	}

	void records(HttpExchange ex, Map<String, String> q) throws IOException
	{
		File db = child(new File(_data, "records"), q.get("db"));
		if (db == null || !db.isDirectory())
		{
			send(ex, 404, "text/plain", ("No such dictionary: " + q.get("db")).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (q.containsKey("header"))
		{
			File[] files = db.listFiles();
			long total = 0;
			for (File f : files)
				total += f.length();
			ex.getResponseHeaders().add("X-MSDict-Record-Count", Integer.toString(files.length));
			ex.getResponseHeaders().add("X-MSDict-Total-Length", Long.toString(total));
			send(ex, 200, "aplication/x-msdict-header", new byte[0]);
			return;
		}
		File record = child(db, q.get("record"));
		if (record == null)
		{
			send(ex, 404, "text/plain", ("No such record: " + q.get("record")).getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().add("X-MSDict-Timestamp", Instant.ofEpochMilli(record.lastModified()).toString());
		send(ex, 200, "aplication/x-msdict-record", Files.readAllBytes(record.toPath()));
	}

	void audio(HttpExchange ex, String command, Map<String, String> q) throws IOException
	{
		String name = q.containsKey("db") ? q.get("db") : q.get("iso");
		File set = child(new File(_data, "audio"), name);
		if (command.equals("strcmpN"))
		{
			File strcmp = set == null ? null : child(set, "strcmp");
			if (strcmp == null)
				send(ex, 200, "text/plain", "No sort order.".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "aplication/x-msdict-strcmpdata", Files.readAllBytes(strcmp.toPath()));
		}
		else if (command.equals("audiolistN"))
		{
			File list = set == null ? null : child(set, "list");
			if (list == null)
				send(ex, 200, "aplication/x-msdict-emptylist", new byte[0]);
			else
				send(ex, 200, "aplication/x-msdict-audiolist", Files.readAllBytes(list.toPath()));
		}
		else
		{
			String word = q.get("wordId");
			File wav = set == null || word == null ? null : child(set, word + ".wav");
			if (wav == null)
				send(ex, 200, "text/plain", ("No audio for the word " + word + ".").getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "audio/x-wav", Files.readAllBytes(wav.toPath()));
		}
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
