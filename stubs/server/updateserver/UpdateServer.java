// Stand-in for the game's update server (the "hosturl" server), which is not rebuilt: a small
// static file server on 127.0.0.1 that serves a folder's files by path, with Range support.
// Run alone: java stubs/server/updateserver/UpdateServer.java stubs/server/files 8080
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer
{
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** Serves folder on 127.0.0.1:port (0: a free port); getAddress().getPort() tells which. */
	public static HttpServer start(final File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				serve(folder, exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException
	{
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		int start = 0;
		int end = data.length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches())
		{
			start = Integer.parseInt(m.group(1));
			if (m.group(2).length() > 0)
				end = Math.min(end, Integer.parseInt(m.group(2)));
			if (start > end)
			{
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		int length = end - start + 1;
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data, start, length);
		}
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
