package runelite.launcher;

import java.nio.file.Path;

/**
 * Stand-in for the official launcher, which is not on these machines, at the class entry that the
 * bootstrap checks a download for. It prints one line naming itself with the Java version,
 * JAVA_HOME and its working folder, and exits with the status in SOLMERA_LAUNCHER_EXIT (0 when
 * unset).
 */
public final class Launcher
{
	private Launcher()
	{
	}

	public static void main(String[] args)
	{
		System.out.println("Stand-in launcher on Java " + System.getProperty("java.version") + ", JAVA_HOME="
			+ System.getenv("JAVA_HOME") + ", folder " + Path.of("").toAbsolutePath());
		String exit = System.getenv("SOLMERA_LAUNCHER_EXIT");
		System.exit(exit == null ? 0 : Integer.parseInt(exit));
	}
}
