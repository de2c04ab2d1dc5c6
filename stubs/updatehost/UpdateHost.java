package updatehost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the update host, which these machines can't reach: a plain file server on the
 * loopback address that serves the files of one folder over HTTPS as /downloads/<name> (200 with
 * the file's bytes, 404 when there is no such file). Its key pair, a self-signed certificate for
 * localhost and 127.0.0.1 in a PKCS12 file, is made by the JDK's keytool when the file is missing;
 * the bootstrap trusts it through javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword.
 *
 * Usage: UpdateHost FOLDER KEYSTORE PASSWORD; prints the port it listens on.
 */
public final class UpdateHost
{
	private UpdateHost()
	{
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(start(Path.of(args[0]), Path.of(args[1]), args[2]).getAddress().getPort());
	}

	/** Starts the host on a free port; stop it with stop(0). */
	public static HttpsServer start(Path folder, Path keyStore, String password) throws Exception
	{
		if (!Files.exists(keyStore))
		{
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", password).inheritIO().start();
			if (keytool.waitFor() != 0)
			{
				throw new IOException("keytool could not make " + keyStore);
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keyStore.toFile(), password.toCharArray()), password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/downloads/", exchange ->
		{
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length()));
			if (Files.isRegularFile(file))
			{
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
