package com.solmera.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real main class in a separate Java process, since it ends a failed run with
 * System.exit and keeps its paths in static fields.
 */
class SolmeraBootstrapTest
{
	@TempDir
	Path dir;

	private record Run(int exit, String out, String err)
	{
	}

	private static ProcessBuilder bootstrap(Path home, String... args)
	{
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + home, "-Djava.awt.headless=true", "-cp", "target/classes", SolmeraBootstrap.class.getName());
		builder.command().addAll(List.of(args));
		return builder;
	}

	private Run run(ProcessBuilder builder) throws Exception
	{
		Path out = dir.resolve("stdout");
		Path err = dir.resolve("stderr");
		Process process = builder.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
	}

	/** The newest bootstrap log under home: their names hold the time to the millisecond. */
	private static Path log(Path home) throws Exception
	{
		try (Stream<Path> logs = Files.list(home.resolve(".solmera/launcher/logs")))
		{
			return logs.filter(path -> path.getFileName().toString().startsWith("bootstrap-")).max(Path::compareTo).orElseThrow();
		}
	}

	@Test
	void diagnoseReportsTheRuntimeAndItsLog() throws Exception
	{
		Path home = dir.resolve("home");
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
}
