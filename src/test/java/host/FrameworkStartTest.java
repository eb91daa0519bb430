/*
 * Checks that the registries and logs outlive a server: a child JVM runs CubeServer on a script
 * that registers Logit and builds m1, then ends. The test then starts CubeServer in its own JVM on
 * the same home and expects both the Logit registration and the status of that first build to be
 * read back from the written files.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first start creates the registries and logs, a second start restores them. */
class FrameworkStartTest {

	static final String CUBE = "examples/datamining/Sample.Basic.csv";

	@TempDir
	static Path dir;

	@Test
	void firstStartCreatesRegistriesAndLogsSecondStartRestoresThem() throws Exception {
		String home = dir.resolve("home").toString();
		// One request a line, in the same syntax that CubeServer.request takes.
		Path script = Files.write(dir.resolve("first.txt"), ("registerAlgorithm Logit com.brinera.essbase.algorithms.Logit\n"
				+ "createModel Logit m1 Sample.Basic @examples/datamining/build.xml\n").getBytes("UTF-8"));
		File out = dir.resolve("first.out").toFile();
		// A separate JVM runs the first start to its end, so the later in-process start can only
		// learn of Logit and the build from what was written.
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "host.CubeServer", home, CUBE, "-script", script.toString())
				.redirectErrorStream(true).redirectOutput(out).start();
		assertEquals(0, first.waitFor());
		String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(printed.startsWith("start: 0") && printed.contains("executeSession: 0"), printed);
		// The cube's log lies under app beside home, not inside it.
		for (String file : new String[] { "home/dmf/algorithms.xml", "home/dmf/transforms.xml", "home/dmf/log.xml",
				"app/Sample/Basic/dmf/log.dmf" })
			assertTrue(Files.exists(dir.resolve(file)), file);

		assertEquals(0, CubeServer.start(home, new String[] { CUBE }));
		assertTrue(CubeServer.request("getObjectList 1").contains("com.brinera.essbase.algorithms.Logit"));
		// the first run's build, read back from the log
		String status = CubeServer.request("getSessionStatus 1");
		assertTrue(status.contains("getSessionStatus: 0\n"), status);
	}
}
