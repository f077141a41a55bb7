/*
 * Stand-in of the remote data manager service, for running and testing the client: not the real
 * service. One loopback HTTP server plays the service (/datamanager/v1.0/...), its token endpoint
 * (/identity/token) and the S3 store that signed upload URLs point at (any other path). Files are
 * kept on disk in a directory of its own; users, tokens and ACL entries are kept in memory.
 */
package org.veldavio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One dispatcher routes every request by path: the token endpoint swaps Basic credentials for a
 * fresh UUID token, API calls map the gs-token cookie back to a user, and any other path is taken
 * as an upload. API calls pass check, which allows a user's own /Home tree or a matching ACL entry
 * on the path or a parent, before they act on the storage directory. Upload URLs are signed with a
 * key made anew for each instance, so they work only against the instance that issued them, and
 * only while it runs.
 */
public class DataManagerStandIn
{
	private static final String API = "/datamanager/v1.0/";
	private static final String[] FORMATS = { "csv", "tsv" };

	/** An answer other than 200, carried from where it is decided to where it is sent. */
	static class Refusal extends RuntimeException
	{
		final int status;

		Refusal(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	record Ace(String id, String path, String sid, String permission)
	{
	}

	private final HttpServer server;
	private final Path storage;
	private final String base;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> tokenUsers = new HashMap<>();
	private final List<Ace> aces = new ArrayList<>();
	private final byte[] signingKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
	private int lastAceId;

	/** Starts on the loopback address; port 0 takes a free one. Users are given as name:password. */
	public DataManagerStandIn(int port, Path storage, String... users) throws IOException
	{
		this.storage = storage.toAbsolutePath().normalize();
		for (String user : users)
		{
			String[] nameAndPassword = user.split(":", 2);
			passwords.put(nameAndPassword[0], nameAndPassword[1]);
			Files.createDirectories(file("/Home/" + nameAndPassword[0]));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	public URL getServiceUrl() throws IOException
	{
		return new URL(base + "/datamanager");
	}

	public URL getAuthenticationUrl() throws IOException
	{
		return new URL(base + "/identity/token");
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: DataManagerStandIn PORT NAME:PASSWORD...");
			System.exit(2);
		}
		Path storage = Files.createTempDirectory("datamanager-standin");
		DataManagerStandIn standIn = new DataManagerStandIn(Integer.parseInt(args[0]), storage,
				Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Service URL:        " + standIn.getServiceUrl());
		System.out.println("Authentication URL: " + standIn.getAuthenticationUrl());
		System.out.println("Files kept in:      " + storage);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/identity/token"))
			{
				token(exchange);
			}
			else if (path.startsWith(API))
			{
				api(exchange, path.substring(API.length()));
			}
			else
			{
				signedPut(exchange, path);
			}
		}
		catch (Refusal refusal)
		{
			send(exchange, refusal.status, "text/plain", refusal.getMessage());
		}
		catch (Exception e)
		{
			send(exchange, 500, "text/plain", e.toString());
		}
		finally
		{
			exchange.close();
		}
	}

	private void token(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = authorization != null && authorization.startsWith("Basic ") ? new String(Base64
				.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
				: new String[0];
		if (credentials.length < 2 || !credentials[1].equals(passwords.get(credentials[0])))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"datamanager\"");
			throw new Refusal(401, "A user name and password are needed");
		}
		String token = UUID.randomUUID().toString();
		tokenUsers.put(token, credentials[0]);
		send(exchange, 200, "text/plain", token);
	}

	/** The user whose token the gs-token cookie carries; 401 when there is none. */
	private String user(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
		{
			for (String cookie : header.split("[;,]"))
			{
				String[] pair = cookie.trim().split("=", 2);
				String user = pair[0].equals("gs-token") && pair.length == 2 ? tokenUsers.get(pair[1].replace("\"",
						"")) : null;
				if (user != null)
				{
					return user;
				}
			}
		}
		throw new Refusal(401, "No valid gs-token cookie");
	}

	private void api(HttpExchange exchange, String rest) throws Exception
	{
		String user = user(exchange);
		String method = exchange.getRequestMethod();
		int slash = rest.indexOf('/');
		String segment = slash < 0 ? rest : rest.substring(0, slash);
		String remainder = slash < 0 ? "" : rest.substring(slash);
		String path = absolute(segment.equals("acl") ? remainder.substring("/file".length()) : remainder);
		Map<String, String> query = query(exchange);
		switch (method + " " + segment)
		{
		case "GET defaultdirectory":
			sendJson(exchange, listing("/Home/" + user));
			break;
		case "GET file":
		case "HEAD file":
			download(exchange, user, path, query.get("dataformat"));
			break;
		case "PUT file":
			String source = exchange.getRequestHeaders().getFirst("x-gs-copy-source");
			if (source != null)
			{
				copy(user, absolute(source), path);
			}
			else if (new JSONObject(body(exchange)).optBoolean("isDirectory"))
			{
				check(user, parent(path), "WRITE", true);
				if (Files.exists(file(path)))
				{
					throw new Refusal(409, path + " exists already");
				}
				Files.createDirectory(file(path));
			}
			else
			{
				throw new Refusal(400, "A PUT needs an x-gs-copy-source header or {\"isDirectory\":true}");
			}
			sendJson(exchange, metadata(path));
			break;
		case "POST file":
			String destination = absolute(new JSONObject(body(exchange)).getString("path"));
			check(user, path, "WRITE", true);
			check(user, parent(destination), "WRITE", true);
			Files.move(file(path), file(destination));
			sendJson(exchange, metadata(destination));
			break;
		case "DELETE file":
			check(user, path, "WRITE", true);
			deleteTree(file(path));
			aces.removeIf(ace -> under(ace.path(), path));
			send(exchange, 204, null, null);
			break;
		case "GET filemetadata":
			check(user, path, "READ", true);
			sendJson(exchange, metadata(path));
			break;
		case "GET uploadurl":
			check(user, parent(path), "WRITE", true);
			String signature = sign(query.get("Content-Length"), query.get("Content-MD5"), query.get("Content-Type"),
					path);
			send(exchange, 200, "text/plain", base + encode(path) + "?Signature=" + signature);
			break;
		case "GET dataformat":
			JSONArray formats = new JSONArray();
			for (String format : FORMATS)
			{
				formats.put(format(format));
			}
			sendJson(exchange, formats);
			break;
		case "GET dataformatconverter":
			JSONArray converters = new JSONArray();
			for (String format : FORMATS)
			{
				converters.put(new JSONObject().put("source", format(format)).put("target", format(other(format))));
			}
			sendJson(exchange, converters);
			break;
		case "GET acl":
			check(user, path, "READ", true);
			if (!"true".equals(query.get("hierarchy")))
			{
				sendJson(exchange, acl(path));
				break;
			}
			JSONArray hierarchy = new JSONArray();
			for (String current = path; current != null; current = parent(current))
			{
				hierarchy.put(acl(current));
			}
			sendJson(exchange, hierarchy);
			break;
		case "POST acl":
			check(user, path, "WRITE", true);
			JSONArray granted = new JSONArray(body(exchange));
			for (int i = 0; i < granted.length(); i++)
			{
				JSONObject ace = granted.getJSONObject(i);
				aces.add(new Ace(Integer.toString(++lastAceId), path, ace.getJSONObject("sid").getString("name"), ace
						.getString("permission")));
			}
			sendJson(exchange, acl(path));
			break;
		case "DELETE ace":
			Ace ace = aces.stream().filter(entry -> entry.id().equals(path.substring(1))).findFirst()
					.orElseThrow(() -> new Refusal(404, "No access control entry " + path.substring(1)));
			check(user, ace.path(), "WRITE", false);
			aces.remove(ace);
			send(exchange, 204, null, null);
			break;
		default:
			throw new Refusal(404, "No such call: " + method + " " + segment);
		}
	}

	/** A directory gives its listing; a file its bytes, converted when a data format is asked. */
	private void download(HttpExchange exchange, String user, String path, String formatUrl) throws Exception
	{
		check(user, path, "READ", true);
		if (Files.isDirectory(file(path)))
		{
			sendJson(exchange, listing(path));
			return;
		}
		byte[] content = Files.readAllBytes(file(path));
		String name = name(path);
		if (formatUrl != null)
		{
			String source = formatOf(path);
			if (source == null || !formatUrl.equals(format(other(source)).getString("url")))
			{
				throw new Refusal(400, "No converter from " + source + " to " + formatUrl);
			}
			String text = new String(content, StandardCharsets.UTF_8);
			content = (source.equals("csv") ? text.replace(',', '\t') : text.replace('\t', ',')).getBytes(
					StandardCharsets.UTF_8);
			name = name.substring(0, name.lastIndexOf('.') + 1) + other(source);
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
		send(exchange, 200, "application/octet-stream", content);
	}

	private void copy(String user, String source, String destination) throws Exception
	{
		check(user, source, "READ", true);
		check(user, parent(destination), "WRITE", true);
		Path from = file(source);
		try (Stream<Path> tree = Files.walk(from))
		{
			for (Path each : (Iterable<Path>) tree::iterator)
			{
				Files.copy(each, file(destination).resolve(from.relativize(each).toString()));
			}
		}
	}

	/** Stores the body of a PUT to a signed upload URL when signature and MD5 match; else 403. */
	private void signedPut(HttpExchange exchange, String path) throws Exception
	{
		Map<String, String> query = query(exchange);
		byte[] content = exchange.getRequestBody().readAllBytes();
		String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
		byte[] digest = MessageDigest.getInstance("MD5").digest(content);
		// Unlike an S3 presigned URL, which carries an expiry, a signed URL here never expires. A
		// Content-MD5 header is also required here, where S3 makes it optional: without one, md5
		// is null and can never equal the Base64 digest. A body whose MD5 does not match gets 403
		// here, where S3 answers 400 BadDigest.
		if (!exchange.getRequestMethod().equals("PUT")
				|| query.get("Signature") == null
				|| !query.get("Signature").equals(
						sign(exchange.getRequestHeaders().getFirst("Content-Length"), md5, exchange
								.getRequestHeaders().getFirst("Content-Type"), path))
				|| !Base64.getEncoder().encodeToString(digest).equals(md5))
		{
			throw new Refusal(403, "The signature or the MD5 does not match the request");
		}
		// S3 has no directories and stores any key. Here the parent must already exist as a
		// directory on disk, or the upload gets 404.
		if (!Files.isDirectory(file(parent(path))))
		{
			throw new Refusal(404, parent(path) + " does not exist");
		}
		Files.write(file(path), content);
		exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(digest) + "\"");
		send(exchange, 200, null, null);
	}

	private String sign(String length, String md5, String type, String path) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
		return HexFormat.of().formatHex(
				mac.doFinal(("PUT\n" + length + "\n" + md5 + "\n" + type + "\n" + path)
						.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The owner of /Home/NAME may do anything under it; another user needs an entry with the
	 * permission on the path or a parent. Then the path must exist, when asked.
	 */
	private void check(String user, String path, String permission, boolean mustExist)
	{
		boolean allowed = under(path, "/Home/" + user);
		for (Ace ace : aces)
		{
			allowed |= ace.sid().equals(user) && ace.permission().equals(permission) && under(path, ace.path());
		}
		if (!allowed)
		{
			throw new Refusal(403, user + " may not " + permission + " " + path);
		}
		if (mustExist && !Files.exists(file(path)))
		{
			throw new Refusal(404, path + " does not exist");
		}
	}

	private JSONObject metadata(String path) throws Exception
	{
		boolean directory = Files.isDirectory(file(path));
		JSONObject metadata = new JSONObject().put("name", name(path)).put("path", path)
				.put("url", base + encode(API + "file" + path)).put("isDirectory", directory);
		if (!directory && formatOf(path) != null)
		{
			metadata.put("dataFormat", format(formatOf(path)));
		}
		return metadata;
	}

	private JSONObject listing(String path) throws Exception
	{
		JSONArray contents = new JSONArray();
		try (Stream<Path> children = Files.list(file(path)))
		{
			for (Path child : (Iterable<Path>) children.sorted()::iterator)
			{
				contents.put(metadata(absolute(path + "/" + child.getFileName())));
			}
		}
		return new JSONObject().put("directory", metadata(path)).put("contents", contents);
	}

	private JSONObject acl(String path) throws Exception
	{
		JSONArray entries = new JSONArray();
		for (Ace ace : aces)
		{
			if (ace.path().equals(path))
			{
				entries.put(new JSONObject().put("id", ace.id()).put("sid", new JSONObject().put("name", ace.sid()))
						.put("permission", ace.permission()));
			}
		}
		return new JSONObject().put("aces", entries);
	}

	private JSONObject format(String name) throws Exception
	{
		return new JSONObject().put("url", base + API + "dataformat/" + name);
	}

	private static String formatOf(String path)
	{
		String extension = path.substring(path.lastIndexOf('.') + 1);
		return List.of(FORMATS).contains(extension) ? extension : null;
	}

	private static String other(String format)
	{
		return format.equals("csv") ? "tsv" : "csv";
	}

	/** The file on disk for a path; 400 for a path that would leave the storage directory. */
	private Path file(String path)
	{
		Path file = storage.resolve(path.substring(1)).normalize();
		if (!file.startsWith(storage))
		{
			throw new Refusal(400, "Bad path " + path);
		}
		return file;
	}

	/** A path with a leading slash and none at the end: "Home/a/" and "/Home/a" are the same. */
	private static String absolute(String path)
	{
		String trimmed = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
		return "/" + trimmed;
	}

	/** Whether the path is the root or lies below it. */
	private static boolean under(String path, String root)
	{
		return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
	}

	private static String parent(String path)
	{
		return path.equals("/") ? null : absolute(path.substring(0, path.lastIndexOf('/')));
	}

	private static String name(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String encode(String path) throws Exception
	{
		return new URI(null, null, path, null).toASCIIString();
	}

	/** Percent-decodes the query values; a "+" stays a "+". */
	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String parameter : raw == null ? new String[0] : raw.split("&"))
		{
			String[] pair = parameter.split("=", 2);
			query.put(pair[0], URLDecoder.decode(pair.length < 2 ? "" : pair[1].replace("+", "%2B"),
					StandardCharsets.UTF_8));
		}
		return query;
	}

	private static String body(HttpExchange exchange) throws IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void deleteTree(Path root) throws IOException
	{
		try (Stream<Path> tree = Files.walk(root))
		{
			for (Path each : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(each);
			}
		}
	}

	private static void sendJson(HttpExchange exchange, Object json) throws IOException
	{
		send(exchange, 200, "application/json", json.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException
	{
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] : body.toString()
				.getBytes(StandardCharsets.UTF_8);
		if (type != null)
		{
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		boolean noBody = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
		if (!noBody)
		{
			exchange.getResponseBody().write(bytes);
		}
	}
}
