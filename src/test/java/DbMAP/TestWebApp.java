package DbMAP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The DbMAP web application served by an embedded Jetty on localhost, from a webapp folder with
 * its WEB-INF/web.xml; DbMAP's classes come from the test class path.
 */
public class TestWebApp {
	/** The database of web.xml, or the one named by the system property dbmap.url. */
	public static final String DB_URL = System.getProperty("dbmap.url",
			"jdbc:postgresql://localhost:5432/dbmap?stringtype=unspecified");

	private final Server server;
	public final WebAppContext context;
	public final String base;

	public TestWebApp(File webappDir) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext(webappDir.getPath(), "/");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		for (ServletHolder holder : context.getServletHandler().getServlets())
			if (holder.getInitParameter("ConnectionURL") != null)
				holder.setInitParameter("ConnectionURL", DB_URL);
		base = "http://127.0.0.1:" + server.getURI().getPort();
	}

	/** The application as shipped, in src/main/webapp. */
	public static TestWebApp shipped() throws Exception {
		return new TestWebApp(new File("src/main/webapp"));
	}

	/** A copy of src/main/webapp in a temporary folder, with webXmlEdit applied to its web.xml. */
	public static File copyOfWebapp(java.util.function.UnaryOperator<String> webXmlEdit) throws IOException {
		Path source = new File("src/main/webapp").toPath();
		Path target = Files.createTempDirectory("dbmap-webapp");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Path webXml = target.resolve("WEB-INF/web.xml");
		Files.write(webXml, webXmlEdit.apply(new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.UTF_8));
		return target.toFile();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(DB_URL, "dbmap", "dbmap");
	}

	/** Runs SQL statements on the test database. */
	public static void sql(String... statements) throws SQLException {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String statement : statements)
				st.execute(statement);
		}
	}

	/** GET path?query, where query is built from name, value pairs; a redirect answers "REDIRECT location". */
	public byte[] get(String path, String... params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path + "?" + query(params)).openConnection();
		conn.setInstanceFollowRedirects(false);
		return read(conn);
	}

	/** The answer to a GET as text, with the servlets' CRLF line ends as \n. */
	public String getText(String path, String... params) throws IOException {
		return new String(get(path, params), StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
	}

	/** POST of a form built from name, value pairs. */
	public byte[] post(String path, String... params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setDoOutput(true);
		conn.setInstanceFollowRedirects(false);
		conn.getOutputStream().write(query(params).getBytes(StandardCharsets.UTF_8));
		return read(conn);
	}

	public String postText(String path, String... params) throws IOException {
		return new String(post(path, params), StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
	}

	private static String query(String... params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			query.append(i > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return query.toString();
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		if (status >= 300 && status < 400)
			return ("REDIRECT " + conn.getHeaderField("Location")).getBytes(StandardCharsets.ISO_8859_1);
		InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(out);
		if (status >= 400)
			throw new IOException("HTTP " + status + ": " + out.toString("ISO-8859-1"));
		return out.toByteArray();
	}
}
