/*
 * Downloads, checks and starts a separate launcher JAR with the running Java 21 runtime, reporting
 * each step to a timestamped log and, when a display exists, to a small progress window. main
 * checks the runtime, then ensureLauncher either reuses the cached JAR under ~/.solmera/launcher
 * or downloads a new one, accepting it only if its SHA-256 matches the published checksum and it
 * contains the expected class entry. The launcher then runs as a child process whose output is
 * appended to a startup log. The static logPath, frame and message fields are shared by the
 * logging and window helpers; logging writes to the file only once main has set logPath.
 */
package com.solmera.bootstrap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class SolmeraBootstrap
{
	/**
	 * Base URL, overridable with the solmera.updates system property; the JAR and checksum URIs
	 * are built by plain string concatenation, so the value needs a trailing slash.
	 */
	private static final String UPDATES = System.getProperty("solmera.updates", "https://updates.example/downloads/");
	private static final URI JAR_URL = URI.create(UPDATES + "Solmera-Launcher.jar");
	private static final URI SHA_URL = URI.create(UPDATES + "Solmera-Launcher.jar.sha256");
	/**
	 * Download cap of 64 MiB (67,108,864 bytes), enforced in downloadJar.
	 */
	private static final long MAX_JAR_BYTES = 64L * 1024L * 1024L;

	private static final Path HOME = Path.of(System.getProperty("user.home"), ".solmera");
	private static final Path LAUNCHER_DIR = HOME.resolve("launcher");
	private static final Path JAR = LAUNCHER_DIR.resolve("Solmera-Launcher.jar");
	private static final Path SHA = LAUNCHER_DIR.resolve("Solmera-Launcher.jar.sha256");
	private static final Path LOG_DIR = LAUNCHER_DIR.resolve("logs");
	private static final HttpClient CLIENT = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(20))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	private static Path logPath;
	private static JFrame frame;
	private static JLabel message;

	private SolmeraBootstrap()
	{
	}

	public static void main(String[] args)
	{
		try
		{
			Files.createDirectories(LOG_DIR);
			// Set before any other step can fail, so that later log calls reach the file; if
			// directory creation above fails, logPath stays null and the error dialog shows "not
			// available".
			logPath = LOG_DIR.resolve("bootstrap-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".log");
			log("Solmera bootstrap started, version 1.0.0");
			log("java.home=" + System.getProperty("java.home"));
			log("java.version=" + System.getProperty("java.version"));
			checkRuntime();
			// Diagnose mode exits after the runtime check without touching the network or starting
			// anything.
			if (args.length == 1 && args[0].equals("--diagnose"))
			{
				log("DIAGNOSE PASS: Java 21 includes java.applet.AppletStub");
				System.out.println("PASS: bundled Java 21 and AppletStub available");
				System.out.println("Runtime: " + javaExe());
				System.out.println("Log: " + logPath);
				return;
			}
			if (args.length != 0)
			{
				throw new IllegalArgumentException("Unknown command line options");
			}

			showProgress();
			Path launcher = ensureLauncher();

			setProgress("Starting Solmera client and checking game updates...");
			log("Starting verified launcher: " + launcher);
			log("Launcher JVM: " + javaExe());
			// Uses the bootstrap's own java executable, so the child gets the same Java 21 that
			// checkRuntime verified.
			ProcessBuilder builder = new ProcessBuilder(javaExe().toString(), "-Xmx256m", "-jar", launcher.toString());
			builder.directory(LAUNCHER_DIR.toFile());
			// JAVA_HOME, JRE_HOME and a PATH prefixed with that runtime's bin directory (for
			// example "/opt/jre/bin" + ":" + the old PATH) point tools the launcher looks up at
			// the same runtime.
			builder.environment().put("JAVA_HOME", Path.of(System.getProperty("java.home")).toString());
			builder.environment().put("JRE_HOME", Path.of(System.getProperty("java.home")).toString());
			String currentPath = builder.environment().getOrDefault("PATH", "");
			builder.environment().put("PATH", javaExe().getParent() + System.getProperty("path.separator") + currentPath);

			Path startupLog = LOG_DIR.resolve("solmera-client-startup.log");
			// The startup log is appended to across runs and only deleted once it exceeds
			// 10,000,000 bytes.
			if (Files.isRegularFile(startupLog) && Files.size(startupLog) > 10_000_000)
			{
				Files.delete(startupLog);
			}
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.appendTo(startupLog.toFile()));
			Process process = builder.start();
			log("Launcher started, PID=" + process.pid() + ", combined output=" + startupLog);
			closeProgress();
			// A launcher that keeps running is left alive; only an early failing exit is reported.
			if (!process.waitFor(120, TimeUnit.SECONDS))
			{
				log("Launcher is still running after 120 seconds; detaching without killing it.");
				return;
			}

			// Reached only when the child exits within 120 seconds; a non-zero code goes to the
			// catch below and ends with exit status 1.
			int exitValue = process.exitValue();
			log("Launcher exited status=" + exitValue);
			if (exitValue != 0)
			{
				throw new IOException("Solmera launcher exited with code " + exitValue + ". See " + startupLog);
			}
		}
		catch (Exception e)
		{
			log("FATAL: " + stackTrace(e));
			closeProgress();
			String logLocation = logPath == null ? "not available" : logPath.toString();
			String errorText = "Solmera could not start.\n\n" + e.getMessage() + "\n\nDiagnostic log:\n" + logLocation;
			System.err.println(errorText);
			// The dialog is skipped in headless mode, and a failing dialog is ignored, so stderr
			// always carries the error text.
			if (!GraphicsEnvironment.isHeadless())
			{
				try
				{
					JOptionPane.showMessageDialog(null, errorText, "Solmera launcher error", JOptionPane.ERROR_MESSAGE);
				}
				catch (Exception ignoredEx)
				{
					// A diagnostic message has already been written to stderr.
				}
			}
			System.exit(1);
		}
	}

	private static void checkRuntime() throws Exception
	{
		// Requires exactly specification version "21"; Class.forName throws ClassNotFoundException
		// if AppletStub is absent, and main reports it as fatal.
		if (!"21".equals(System.getProperty("java.specification.version")))
		{
			throw new IllegalStateException("The packaged Solmera launcher must run Java 21, not " + System.getProperty("java.version"));
		}
		Class.forName("java.applet.AppletStub");
		if (!Files.isRegularFile(javaExe()))
		{
			throw new IOException("Bundled Java 21 executable missing: " + javaExe());
		}
		log("Java 21 runtime and AppletStub verified");
	}

	private static Path javaExe()
	{
		// Any os.name containing "win" selects java.exe.
		boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
		return Path.of(System.getProperty("java.home"), "bin", isWindows ? "java.exe" : "java");
	}

	private static Path ensureLauncher() throws Exception
	{
		Files.createDirectories(LAUNCHER_DIR);
		setProgress("Checking official Solmera launcher update...");
		// A missing or malformed local hash file yields null, which rules out the offline fallback
		// below.
		String localSha = readLocalSha();
		String remoteSha;
		try
		{
			remoteSha = parseSha(readText(SHA_URL, 4096));
		}
		catch (Exception e)
		{
			// Offline fallback: the cached JAR is used only if it still hashes to the locally
			// stored checksum.
			if (localSha != null && cachedJarMatches(localSha))
			{
				log("Update check failed, using locally verified cached launcher: " + e);
				return JAR;
			}
			throw new IOException("Could not check for a launcher update and there is no verified offline copy.", e);
		}

		// When the remote checksum matches the cached JAR, no download happens; only the hash file
		// is refreshed if it was missing or stale.
		if (cachedJarMatches(remoteSha))
		{
			log("Official launcher SHA-256 current: " + remoteSha);
			if (!remoteSha.equals(localSha))
			{
				writeShaAtomically(remoteSha);
			}
			return JAR;
		}

		setProgress("Downloading and verifying latest Solmera launcher...");
		// Created inside LAUNCHER_DIR so the later move stays on one file system and can be
		// atomic; the finally block removes it if any check fails.
		Path incomingJar = Files.createTempFile(LAUNCHER_DIR, "launcher-incoming-", ".jar");
		try
		{
			downloadJar(JAR_URL, incomingJar);
			// Both values are lowercase hex (parseSha lowercases, HexFormat.of() formats
			// lowercase), so plain equals compares them.
			if (!sha256(incomingJar).equals(remoteSha))
			{
				throw new SecurityException("Launcher SHA-256 verification failed (download rejected).");
			}
			try (JarFile file = new JarFile(incomingJar.toFile()))
			{
				// The class entry check rejects a file that matches the checksum but is not a
				// launcher JAR with that entry.
				if (file.getEntry("runelite/launcher/Launcher.class") == null)
				{
					throw new SecurityException("Downloaded JAR is not the official expected Solmera launcher.");
				}
			}
			// The JAR is replaced before its hash file. A crash between the two leaves the old
			// hash beside the new JAR, and the next successful online check rewrites it.
			atomicReplace(incomingJar, JAR);
			writeShaAtomically(remoteSha);
			log("Verified updated official launcher SHA-256: " + remoteSha);
			return JAR;
		}
		finally
		{
			// After a successful atomicReplace the temp path no longer exists, so this only
			// deletes a rejected download.
			Files.deleteIfExists(incomingJar);
		}
	}

	private static String readLocalSha()
	{
		try
		{
			return parseSha(Files.readString(SHA, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Read or hash errors count as a mismatch rather than failing the update check.
	 */
	private static boolean cachedJarMatches(String expectedSha)
	{
		try
		{
			return Files.isRegularFile(JAR) && sha256(JAR).equals(expectedSha);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writing to a temp file and moving it over SHA means readers see either the old or the new
	 * hash line.
	 */
	private static void writeShaAtomically(String sha) throws IOException
	{
		Path path = Files.createTempFile(LAUNCHER_DIR, "sha-incoming-", ".txt");
		try
		{
			Files.writeString(path, sha + "\n", StandardCharsets.US_ASCII);
			atomicReplace(path, SHA);
		}
		finally
		{
			Files.deleteIfExists(path);
		}
	}

	private static void atomicReplace(Path source, Path target) throws IOException
	{
		try
		{
			// Falls back to a non-atomic replacing move when the file system rejects ATOMIC_MOVE.
			Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static String parseSha(String text)
	{
		// Takes the first whitespace-separated token, so "<64 hex digits>  Solmera-Launcher.jar\n"
		// yields just the digest; anything not exactly 64 hex digits is rejected.
		String sha = text.trim().split("\\s+", 2)[0];
		if (!sha.matches("[0-9a-fA-F]{64}"))
		{
			throw new IllegalArgumentException("Invalid official launcher SHA-256 file");
		}
		return sha.toLowerCase(Locale.ROOT);
	}

	private static String sha256(Path path) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = Files.newInputStream(path))
		{
			// Streams the file in 64 KiB blocks, so large JARs are hashed without loading them
			// into memory.
			byte[] buffer = new byte[65536];
			int read;
			while ((read = stream.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static String readText(URI uri, long maxBytes) throws Exception
	{
		try (InputStream stream = request(uri).body())
		{
			// Reads at most maxBytes + 1 bytes; with 4096, getting 4097 proves the body is too
			// long without reading all of it.
			byte[] bytes = stream.readNBytes((int) maxBytes + 1);
			if (bytes.length > maxBytes)
			{
				throw new IOException("Checksum response is too large");
			}
			return new String(bytes, StandardCharsets.US_ASCII);
		}
	}

	private static void downloadJar(URI uri, Path path) throws Exception
	{
		try (InputStream stream = request(uri).body();
			OutputStream out = Files.newOutputStream(path))
		{
			byte[] buffer = new byte[65536];
			long total = 0;
			int read;
			while ((read = stream.read(buffer)) != -1)
			{
				// The total is checked before writing, so at most MAX_JAR_BYTES reach the temp
				// file; bodies under 1000 bytes are rejected after the loop.
				total += read;
				if (total > MAX_JAR_BYTES)
				{
					throw new IOException("Launcher exceeds permitted download size");
				}
				out.write(buffer, 0, read);
			}
			if (total < 1000)
			{
				throw new IOException("Launcher download is unexpectedly small");
			}
			log("Downloaded " + total + " launcher bytes");
		}
	}

	private static HttpResponse<InputStream> request(URI uri) throws Exception
	{
		// Only https URIs are requested, so an override of the base URL to http fails here.
		if (!"https".equalsIgnoreCase(uri.getScheme()))
		{
			throw new SecurityException("HTTPS required");
		}
		HttpRequest request = HttpRequest.newBuilder(uri)
			.timeout(Duration.ofSeconds(120))
			.header("User-Agent", "Solmera-Windows-Bootstrap/1.0.0")
			.GET()
			.build();
		HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
		// Redirects are followed, so the final URI must still be HTTPS.
		if (response.statusCode() != 200 || !"https".equalsIgnoreCase(response.uri().getScheme()))
		{
			// The body stream is closed before throwing so that the rejected response does not
			// stay open.
			response.body().close();
			throw new IOException("Official launcher download returned HTTP " + response.statusCode());
		}
		return response;
	}

	private static String stackTrace(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Synchronized so that lines from different threads are not interleaved; every message goes to
	 * stdout, and to the file only once logPath is set.
	 */
	private static synchronized void log(String text)
	{
		System.out.println(text);
		Path path = logPath;
		if (path == null)
		{
			return;
		}
		try
		{
			Files.writeString(path, "[" + LocalDateTime.now() + "] " + text + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			System.err.println("Unable to write Solmera log");
		}
	}

	private static void showProgress()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		try
		{
			// invokeAndWait makes sure frame and message are assigned before ensureLauncher's
			// first setProgress reads them.
			SwingUtilities.invokeAndWait(() ->
			{
				frame = new JFrame("Solmera Launcher");
				// The window cannot be closed by the user; only closeProgress removes it.
				frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				JPanel panel = new JPanel(new BorderLayout(12, 16));
				panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
				JLabel label = new JLabel("SOLMERA");
				label.setFont(label.getFont().deriveFont(Font.BOLD, 24.0f));
				panel.add(label, BorderLayout.NORTH);
				message = new JLabel("Starting Solmera...");
				panel.add(message, BorderLayout.CENTER);
				JProgressBar bar = new JProgressBar();
				bar.setIndeterminate(true);
				panel.add(bar, BorderLayout.SOUTH);
				frame.setContentPane(panel);
				frame.setMinimumSize(new Dimension(440, 165));
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			});
		}
		catch (Exception e)
		{
			log("Progress window not available: " + e);
		}
	}

	private static void setProgress(String text)
	{
		log(text);
		// The label is copied to a local so the queued update still has a target if closeProgress
		// clears the field first.
		JLabel label = message;
		if (label != null)
		{
			SwingUtilities.invokeLater(() -> label.setText(text));
		}
	}

	private static void closeProgress()
	{
		JFrame currentFrame = frame;
		if (currentFrame != null)
		{
			// Dispose and clearing run on the Swing event thread, after any label updates already
			// queued by setProgress.
			SwingUtilities.invokeLater(() ->
			{
				currentFrame.dispose();
				frame = null;
				message = null;
			});
		}
	}
}
