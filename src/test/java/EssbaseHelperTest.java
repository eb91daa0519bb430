/*
 * Runs EssbaseHelper against the example CSS directory file, checking the text main prints and the
 * roles the provisioning lookups return. runMain captures both output streams around main, and
 * signIn points the directory property at the example file and authenticates admin before any
 * lookup.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brinera.css.CSSSystem;
import com.brinera.css.common.CSSPrincipalIF;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EssbaseHelperTest
{
	static final String SAMPLE = "ESBAPP:Sample_EssbaseCluster-1_1";
	static final String[] APPS = {"ESBAPP:Demo_EssbaseCluster-1_1", SAMPLE};

	/**
	 * Sets the global css.directory property, which stays set afterwards; the finally block
	 * restores System.out and System.err even when main throws. Returns stdout, then stderr.
	 */
	static String[] runMain(String directory) throws Exception
	{
		System.setProperty("css.directory", directory);
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream oldOut = System.out, oldErr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			EssbaseHelper.main(new String[0]);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return new String[] {out.toString(), err.toString()};
	}

	static CSSPrincipalIF signIn(EssbaseHelper helper) throws Exception
	{
		System.setProperty("css.directory", "examples/css/directory.txt");
		helper.initCSS();
		return CSSSystem.getManager().getCSSAPIIF().authenticate(new HashMap(), "admin", "password").getPrincipal();
	}

	@Test
	void mainPrintsAdminRolesPerApplication() throws Exception
	{
		String out = runMain("examples/css/directory.txt")[0];
		// Roles are expected numbered from 0 in the form 0]. Name, and an application without
		// roles as Roles: NULL.
		assertTrue(out.contains("Application:  " + SAMPLE + "\n0]. Database Manager\n1]. Calc\n"), out);
		assertTrue(out.contains("Application:  ESBAPP:DMDemo_EssbaseCluster-1_1\nRoles: NULL\n"), out);
	}

	@Test
	void mainWithWrongPasswordPrintsSignInFailure(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("directory.txt");
		String text = new String(Files.readAllBytes(Paths.get("examples/css/directory.txt")), "UTF-8");
		// A copy of the directory with admin's password changed, so sign-in fails and only the
		// error stream gets output.
		Files.write(file, text.replace("user|admin|password|", "user|admin|changed|").getBytes("UTF-8"));
		String[] printed = runMain(file.toString());
		assertFalse(printed[0].contains("Application:"), printed[0]);
		assertTrue(printed[1].contains("CSSException: Sign-in failed for user admin"), printed[1]);
	}

	@Test
	void firstMatchWithARoleWinsAndNobodyGivesNull() throws Exception
	{
		EssbaseHelper helper = new EssbaseHelper();
		CSSPrincipalIF caller = signIn(helper);
		HashMap config = new HashMap();
		// For the Sample application, users matching a* are expected to give Database Manager and
		// Calc, the group analysts Write, and a pattern matching no one null.
		assertArrayEquals(new String[] {"Database Manager", "Calc"},
			helper.getProvisionedUsers(config, caller, "a*", APPS).getRoles(SAMPLE));
		assertArrayEquals(new String[] {"Write"},
			helper.getProvisionedGroups(config, caller, "analysts", APPS).getRoles(SAMPLE));
		assertNull(helper.getProvisionedUsers(config, caller, "x*", APPS));
		assertNull(helper.getProvisionedGroups(config, caller, "x*", APPS));
	}

	@Test
	void onlyTheHubRoleCountsAsNoRole() throws Exception
	{
		EssbaseHelper helper = new EssbaseHelper();
		CSSPrincipalIF caller = signIn(helper);
		HashMap config = new HashMap();
		// Users matching hub* are expected to give null, while the catch-all pattern still gives
		// the same roles as a* and analysts.
		assertNull(helper.getProvisionedUsers(config, caller, "hub*", APPS));
		assertArrayEquals(new String[] {"Database Manager", "Calc"},
			helper.getProvisionedUsers(config, caller, "*", APPS).getRoles(SAMPLE));
		assertArrayEquals(new String[] {"Write"},
			helper.getProvisionedGroups(config, caller, "*", APPS).getRoles(SAMPLE));
	}
}
