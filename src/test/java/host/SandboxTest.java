/*
 * Starts CubeServer in a child JVM under the calculator's security manager and policy, writes
 * three run requests to its standard input and closes it, then reads everything it prints.
 * Quitter's System.exit must be refused, Reader's open of pom.xml must be denied, and the calc
 * script passed to Launcher must still run.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinera.essbase.calculator.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's sandboxed start: user classes run through Launcher get no permissions. */
class SandboxTest {
    public static class Quitter {
        public static void main(Context context, String[] args) {
            // Exit code 3 would end the whole server, so the refusal must show up as a
            // SecurityException in the printed text instead.
            System.exit(3);
        }
    }

    public static class Reader {
        public static void main(Context context, String[] args) throws Exception {
            // The open is denied before sendMessage, so the "read" line is never sent.
            new FileInputStream(args[0]).close();
            context.sendMessage("read " + args[0]);
        }
    }

    @Test
    void userClassesCannotExitNorReadFiles(@TempDir File home) throws Exception {
        // surefire.test.class.path is preferred when set, with java.class.path as the fallback.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.security.manager=com.brinera.essbase.calculator.ESecurityManager",
                "-Djava.security.policy=stubs/calc.policy", "-Djava.library.path=target/native",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "host.CubeServer", home.getPath()).redirectErrorStream(true).start();
        OutputStream in = server.getOutputStream();
        in.write(("run host.SandboxTest$Quitter\nrun host.SandboxTest$Reader pom.xml\n"
                + "run com.brinera.essbase.calculator.Launcher \"CALC ALL;\"\n").getBytes());
        // Closing standard input ends the request stream, so the server finishes after the three
        // runs.
        in.close();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream out = server.getInputStream();
        // All output is read to its end before waitFor, so the child cannot block on a full pipe;
        // the server then has 60 seconds to exit.
        for (int b = out.read(); b >= 0; b = out.read()) printed.write(b);
        assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        String text = printed.toString();
        assertTrue(text.contains("Installing Java security manager"), text);
        assertTrue(text.contains("error: java.lang.SecurityException: access denied: System.exit()"), text);
        assertTrue(text.contains("access denied (\"com.brinera.essbase.calculator.EssbasePermission\" \"file\")"), text);
        assertTrue(text.contains("calc script: CALC ALL;\ndone"), text);
    }
}
