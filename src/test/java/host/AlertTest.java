/*
 * Sends mail through EssbaseAlert.send, called as a calc request through CalcTest.serve. Before
 * each test, an SMTP server starts on a loopback port chosen by the system, and mail.smtp.port is
 * set to that port. The server's listener records each recipient and the bytes of the delivered
 * message, and the tests then parse those bytes with JavaMail. stop shuts the server down after
 * each test, and the next start sets the port property again.
 */
package host;

import static host.CalcTest.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/** EssbaseAlert.send called as a calc function, delivering to an SMTP server on loopback. */
class AlertTest {
    /**
     * The arguments after localhost are sender, to, cc, bcc, subject, body text and attachment
     * paths; the paths are joined by /// and #MISSING fills an unused slot.
     */
    static final String SEND = "call com.brinera.essbase.calculator.EssbaseAlert.send localhost ";
    /**
     * Envelope recipients in delivery order, so bcc appears here even though it never shows in the
     * message headers.
     */
    final List<String> recipients = new ArrayList<String>();
    /**
     * Holds the bytes of the last delivery.
     */
    byte[] mail;
    SMTPServer server;

    @BeforeEach
    void start() {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
        server = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
                .simpleMessageListener(new SimpleMessageListener() {
                    public boolean accept(String from, String to) {
                        // Every recipient is accepted, so only the sending side can cause a
                        // failure.
                        return true;
                    }

                    public void deliver(String from, String to, InputStream data) throws IOException {
                        recipients.add(to);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Copies the message one byte at a time until read returns -1.
                        for (int b = data.read(); b >= 0; b = data.read()) bytes.write(b);
                        mail = bytes.toByteArray();
                    }
                }).build();
        server.start();
        // getPortAllocated gives the real port behind port 0.
        System.setProperty("mail.smtp.port", String.valueOf(server.getPortAllocated()));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    static String write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file.getPath();
    }

    @Test
    void mailArrivesWithAllItsParts(@TempDir File dir) throws Exception {
        // The two attachment paths are joined by ///.
        String reply = serve(SEND + "alert@cube.test to@cube.test cc@cube.test bcc@cube.test \"Sales below plan\" \"See the two files.\" "
                + write(dir, "east.txt", "east 10") + "///" + write(dir, "west.txt", "west 20"));
        // The calc function's result 0 marks a successful send.
        assertEquals("0", CalcTest.field(reply, "result"));
        assertEquals("[to@cube.test, cc@cube.test, bcc@cube.test]", recipients.toString());
        // Parses the captured bytes back into a message; empty Properties are enough for parsing.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mail));
        assertEquals("Sales below plan", message.getSubject());
        assertEquals("alert@cube.test", ((InternetAddress) message.getFrom()[0]).getAddress());
        assertEquals("to@cube.test", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("cc@cube.test", message.getRecipients(Message.RecipientType.CC)[0].toString());
        Multipart parts = (Multipart) message.getContent();
        // Three parts: the body text first, then each attachment in the order given.
        assertEquals(3, parts.getCount());
        assertEquals("See the two files.", parts.getBodyPart(0).getContent());
        assertEquals("east.txt", parts.getBodyPart(1).getFileName());
        assertEquals("east 10", parts.getBodyPart(1).getContent());
        assertEquals("west.txt", parts.getBodyPart(2).getFileName());
        assertEquals("west 20", parts.getBodyPart(2).getContent());
    }

    @Test
    void failuresComeBackAsMessagingExceptions() throws Exception {
        // The doubled @ makes the to address malformed.
        String bad = serve(SEND + "alert@cube.test \"to@@cube\" #MISSING #MISSING Subject Text #MISSING");
        assertTrue(bad.startsWith("license: \nerror: javax.mail.internet.AddressException: "), bad);
        // Binding and then closing the port leaves nothing listening there, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("mail.smtp.port", String.valueOf(closed.getLocalPort()));
        String unreachable = serve(SEND + "alert@cube.test to@cube.test #MISSING #MISSING Subject Text #MISSING");
        assertTrue(unreachable.startsWith("license: \nerror: javax.mail.MessagingException: Could not connect to SMTP host: localhost"), unreachable);
        // Neither failing call delivered anything.
        assertTrue(recipients.isEmpty());
    }
}
