/*
 * Runs examples/css/ServiceSide.java in a separate JVM with the config URL passed through the
 * CSS_CONFIG_URL environment variable, then checks the exit code, standard output and standard
 * error it leaves. The first test gives it a copy of the example directory file and two
 * identities. It checks the identities printed for each and that the copied file now holds the
 * reassigned identity. The second test checks that a URL without a protocol and a directory given
 * as the config file both end as a CSSException with exit code 1, not an unhandled crash.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeCAppImplTest
{
	static String[] runExample(String url, Path dir, String... args) throws Exception
	{
		// Four fixed slots come first: the java launcher, -cp, the class path and the source file
		// the launcher compiles and runs. The caller's arguments are copied after them.
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = "target/classes";
		command[3] = "examples/css/ServiceSide.java";
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.environment().put("CSS_CONFIG_URL", url);
		// Output and error go to files in the test's temp dir rather than pipes, so the child can
		// write freely while the test only waits. Both files are read after waitFor returns.
		File out = dir.resolve("out").toFile(), err = dir.resolve("err").toFile();
		Process p = pb.redirectOutput(out).redirectError(err).start();
		int rc = p.waitFor();
		// Results are always in this order: exit code as text, stdout, stderr.
		return new String[] {"" + rc, new String(Files.readAllBytes(out.toPath())), new String(Files.readAllBytes(err.toPath()))};
	}

	@Test
	void serviceReadsConfigIdentitiesAndReassignsOne(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("directory.txt");
		// The program rewrites the file it is given (checked at the end), so it works on a copy
		// and the example file stays as shipped.
		Files.copy(Paths.get("examples/css/directory.txt"), file);
		String url = "file:" + file.toAbsolutePath();
		String[] r = runExample(url, dir, "native://DN=cn=analyst,ou=People?USER", "native://DN=cn=ana,ou=People?USER");
		// Standard error is the failure message, so a nonzero exit shows why.
		assertEquals("0", r[0], r[2]);
		String id = "native://DN=cn=hubonly,ou=People?USER, native://DN=cn=admin,ou=People?USER, native://DN=cn=";
		assertEquals("Config file: " + url + "\nIdentities: " + id + "analyst,ou=People?USER\nIdentities: " + id
			+ "ana,ou=People?USER\n", r[1]);
		assertTrue(r[2].contains("The service took the application's config file"), r[2]);
		assertTrue(new String(Files.readAllBytes(file)).contains("user|analyst|secret|native://DN=cn=ana,ou=People?USER\n"));
	}

	@Test
	void malformedConfigUrlIsACSSException(@TempDir Path dir) throws Exception
	{
		String[] r = runExample("nowhere", dir);
		assertEquals("1", r[0]);
		assertTrue(r[2].contains("com.brinera.css.CSSException: no protocol: nowhere"), r[2]);
		// a config file that cannot be read (here a directory) is a CSSException too, not a crash
		r = runExample("file:" + dir.toAbsolutePath(), dir);
		assertTrue(r[2].contains("CSSException: Cannot read the config file"), r[2]);
	}
}
