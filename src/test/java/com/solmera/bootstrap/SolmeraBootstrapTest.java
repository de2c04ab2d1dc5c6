/*
 * Starts the bootstrap's main class in a child JVM whose user.home is a temporary folder, whose
 * update URL points at a local HTTPS file server, and whose trust store holds that server's
 * certificate. Each test publishes a launcher JAR and its SHA-256 file into the served folder,
 * runs the child, and checks its exit status, its captured stdout and stderr, and the files it
 * leaves under home/.solmera/launcher. The server must be running before any child is built,
 * because bootstrap reads its port.
 */
package com.solmera.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsServer;

import runelite.launcher.Launcher;
import updatehost.UpdateHost;

/**
 * Runs the real main class in a separate Java process, since it ends a failed run with
 * System.exit and keeps its paths in static fields, against the stand-in update host serving the
 * folder that each test publishes into.
 */
class SolmeraBootstrapTest
{
	/**
	 * JAR path of the Launcher class, such as runelite/launcher/Launcher.class; a JAR holding the
	 * class at "other/Launcher.class" is expected to be refused as not the official launcher.
	 */
	private static final String ENTRY = Launcher.class.getName().replace('.', '/') + ".class";
	private static final String PASSWORD = "stand-in";

	/**
	 * Static, so one folder is shared by every test in the class: UpdateHost.start runs keytool
	 * only while host.p12 is missing, so the key store is made once and then reused.
	 */
	@TempDir
	static Path keys;

	/**
	 * Fresh for each test; it holds the served folder, the home folders and the stdout and stderr
	 * capture files.
	 */
	@TempDir
	Path dir;

	private Path published;
	private HttpsServer host;

	private record Run(int exit, String out, String err)
	{
	}

	@BeforeEach
	void startHost() throws Exception
	{
		// UpdateHost serves this folder's files at /downloads/<name>, the path used in the
		// solmera.updates URL that bootstrap builds.
		published = Files.createDirectory(dir.resolve("downloads"));
		host = UpdateHost.start(published, keys.resolve("host.p12"), PASSWORD);
	}

	@AfterEach
	void stopHost()
	{
		host.stop(0);
	}

	private ProcessBuilder bootstrap(Path home, String... args)
	{
		// The child uses the same java binary as this JVM, which diagnose must report as its
		// runtime; user.home keeps every bootstrap file under the given home, and the relative
		// target/classes requires the test to run from the project folder, because a
		// ProcessBuilder inherits the working folder.
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home, "-Djava.awt.headless=true",
			"-Dsolmera.updates=https://localhost:" + host.getAddress().getPort() + "/downloads/",
			"-Djavax.net.ssl.trustStore=" + keys.resolve("host.p12"), "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
			"-cp", "target/classes", SolmeraBootstrap.class.getName());
		// Arguments added after the class name reach the bootstrap's main, for example --diagnose.
		builder.command().addAll(List.of(args));
		return builder;
	}

	private Run run(ProcessBuilder builder) throws Exception
	{
		Path out = dir.resolve("stdout");
		Path err = dir.resolve("stderr");
		// Output goes to files, not pipes, so a chatty child can't block on a full pipe while
		// waitFor waits; each redirect truncates its file, so a Run holds only that run's output.
		Process process = builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
	}

	/** The newest bootstrap log under home: their names hold the time to the millisecond. */
	private static Path log(Path home) throws Exception
	{
		try (Stream<Path> logs = Files.list(home.resolve(".solmera/launcher/logs")))
		{
			// The filter leaves out solmera-client-startup.log, which shares this folder;
			// orElseThrow fails the test when the child wrote no bootstrap log.
			return logs.filter(path -> path.getFileName().toString().startsWith("bootstrap-")).max(Path::compareTo).orElseThrow();
		}
	}

	/** A JAR of the stand-in launcher's class under the given entry, its manifest naming version. */
	private static byte[] jar(String entry, String version) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launcher.class.getName());
		// The version is the only thing that differs between the "1" and "2" JARs, so it gives
		// them different bytes and hashes, and that is what makes the second one count as an
		// update.
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, manifest);
			InputStream in = Launcher.class.getResourceAsStream("Launcher.class"))
		{
			// Uncompressed, the JAR stays above the bootstrap's 1000-byte minimum.
			out.setLevel(Deflater.NO_COMPRESSION);
			out.putNextEntry(new JarEntry(entry));
			// Copies the compiled class unchanged, so the JAR runs the same main: one line
			// printed, then exit with SOLMERA_LAUNCHER_EXIT.
			in.transferTo(out);
		}
		return bytes.toByteArray();
	}

	private static String sha256(byte[] bytes) throws Exception
	{
		// Lowercase hex, 64 characters, the format that the published and installed hash files
		// hold.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	private void publish(byte[] jar, String sha) throws Exception
	{
		Files.write(published.resolve("Solmera-Launcher.jar"), jar);
		Files.writeString(published.resolve("Solmera-Launcher.jar.sha256"), sha + "\n");
	}

	private static void assertInstalled(Path home, byte[] jar) throws Exception
	{
		Path launcherDir = home.resolve(".solmera/launcher");
		assertArrayEquals(jar, Files.readAllBytes(launcherDir.resolve("Solmera-Launcher.jar")));
		// Compares against a hash computed from the expected bytes, so a launcher folder holding
		// the right JAR but a stale hash file also fails.
		assertEquals(sha256(jar) + "\n", Files.readString(launcherDir.resolve("Solmera-Launcher.jar.sha256")));
	}

	@Test
	void diagnoseReportsTheRuntimeAndItsLog() throws Exception
	{
		Path home = dir.resolve("home");
		// Nothing is published, so diagnose succeeds without any launcher on the host.
		Run run = run(bootstrap(home, "--diagnose"));
		Path log = log(home);
		assertEquals(0, run.exit());
		assertTrue(run.out().contains("PASS: bundled Java 21 and AppletStub available"));
		assertTrue(run.out().contains("Runtime: " + Path.of(System.getProperty("java.home"), "bin", "java")));
		assertTrue(run.out().contains("Log: " + log));
		assertTrue(Files.readString(log).contains("DIAGNOSE PASS"));
	}

	@Test
	void unknownOptionFailsWithTheLogPath() throws Exception
	{
		Path home = dir.resolve("home");
		Run run = run(bootstrap(home, "--bogus"));
		Path log = log(home);
		assertEquals(1, run.exit());
		assertTrue(run.err().contains("Solmera could not start."));
		assertTrue(run.err().contains("Unknown command line options"));
		assertTrue(run.err().contains(log.toString()));
		assertTrue(Files.readString(log).contains("FATAL"));
	}

	@Test
	void startInstallsTheLauncherOnceAndRunsIt() throws Exception
	{
		Path home = dir.resolve("home");
		// The launcher prints one line per start, and this log is expected to gain one line per
		// bootstrap run: 1, then 2, then 3 below.
		Path startupLog = home.resolve(".solmera/launcher/logs/solmera-client-startup.log");
		byte[] jar = jar(ENTRY, "1");
		publish(jar, sha256(jar));
		assertEquals(0, run(bootstrap(home)).exit());
		assertInstalled(home, jar);
		List<String> lines = Files.readAllLines(startupLog);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).contains("JAVA_HOME=" + System.getProperty("java.home") + ","));

		// With only the hash left on the host, a download would fail: the cached JAR is started.
		Files.delete(published.resolve("Solmera-Launcher.jar"));
		assertEquals(0, run(bootstrap(home)).exit());
		assertEquals(2, Files.readAllLines(startupLog).size());

		// Version 2 has a different hash from the cached copy, so the third run must download it
		// and replace the installed JAR.
		byte[] newer = jar(ENTRY, "2");
		publish(newer, sha256(newer));
		assertEquals(0, run(bootstrap(home)).exit());
		assertInstalled(home, newer);
		assertEquals(3, Files.readAllLines(startupLog).size());
	}

	@Test
	void offlineStartsOnlyAVerifiedCachedLauncher() throws Exception
	{
		Path home = dir.resolve("home");
		byte[] jar = jar(ENTRY, "1");
		publish(jar, sha256(jar));
		assertEquals(0, run(bootstrap(home)).exit());
		// Both builders are made while the host runs, so each carries its port in the URL; after
		// stop(0) nothing answers there.
		ProcessBuilder cached = bootstrap(home);
		ProcessBuilder fresh = bootstrap(dir.resolve("fresh"));
		host.stop(0);

		assertEquals(0, run(cached).exit());
		Run run = run(fresh);
		assertEquals(1, run.exit());
		assertTrue(run.err().contains("no verified offline copy"));
	}

	@Test
	void rejectedDownloadsLeaveTheInstalledLauncherAsItWas() throws Exception
	{
		Path home = dir.resolve("home");
		byte[] installed = jar(ENTRY, "1");
		publish(installed, sha256(installed));
		assertEquals(0, run(bootstrap(home)).exit());

		// Three refusals in turn: a good JAR with another JAR's hash, a matching hash over a JAR
		// without the expected class entry, and 9 matching bytes that are below the size minimum.
		byte[] foreign = jar("other/Launcher.class", "2");
		byte[] small = "too small".getBytes(StandardCharsets.US_ASCII);
		assertRejected(home, jar(ENTRY, "2"), sha256(foreign), "verification failed", installed);
		assertRejected(home, foreign, sha256(foreign), "not the official expected Solmera launcher", installed);
		assertRejected(home, small, sha256(small), "unexpectedly small", installed);
	}

	private void assertRejected(Path home, byte[] jar, String sha, String message, byte[] installed) throws Exception
	{
		publish(jar, sha);
		Run run = run(bootstrap(home));
		assertEquals(1, run.exit());
		assertTrue(run.err().contains(message), run.err());
		assertInstalled(home, installed);
		try (Stream<Path> files = Files.list(home.resolve(".solmera/launcher")))
		{
			// A refused download must leave no launcher-incoming- file behind in the launcher
			// folder.
			assertTrue(files.noneMatch(path -> path.getFileName().toString().startsWith("launcher-incoming-")));
		}
	}

	@Test
	void aLauncherEndingInFailureIsReported() throws Exception
	{
		byte[] jar = jar(ENTRY, "1");
		publish(jar, sha256(jar));
		ProcessBuilder builder = bootstrap(dir.resolve("home"));
		// Set in the bootstrap's environment; the launcher it starts must see it too, because the
		// test expects its code 3 to end the bootstrap with exit 1.
		builder.environment().put("SOLMERA_LAUNCHER_EXIT", "3");
		Run run = run(builder);
		assertEquals(1, run.exit());
		assertTrue(run.err().contains("exited with code 3"));
	}
}
