/*
 * Checks the monitor and PollingClient over HTTP polling against the server Harness starts. Each
 * line a client posts reaches Harness.polled as its id, a space and the line, and next() takes
 * from that queue. Lines given to server().send are what the clients then read. reply() plays a
 * bare HTTP server, to check how PollingClient reads a body that comes in pieces.
 */
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** HTTP polling on port 4000 against the server stand-in, when port 4200 refuses. */
public class PollingTest extends Harness
{
    static String next() throws InterruptedException
    {
        // Gives null after 20 seconds with nothing posted, so a missing line fails the assertion
        // instead of hanging.
        return polled.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void overPollingTheMonitorRegistersReceivesAndSends() throws Exception
    {
        // Drops lines left by earlier tests.
        polled.clear();
        Browser browser = open("sun");
        VBCallMonitor monitor = (VBCallMonitor) browser.windows.get(0).applets.get(0);
        // Registration goes out under id 0, before the monitor has an id, and has no address after
        // 1234; later lines go under 1234.
        assertEquals("0 M 1234", next());
        assertEquals("1234 S Question+about+my+order", next());
        server().send("L 99 C N x x x Ann");
        server().send("L 1234 C N x x x NONE");
        await("status: Call status: Connected to Ann");
        server().send("U 99 all C hello");
        TextArea chat = all(monitor, TextArea.class).get(0);
        await(chat, "Agent: hello\n");
        assertEquals("Agent: hello\n", chat.getText());
        field(monitor, 1).setText("hi");
        press(field(monitor, 1));
        assertEquals("1234 U 1234 all C hi", next());
        server().send("INVALID_CALLID_TO_MONITOR");
        await("status: Call status: Call completed");
        browser.close(browser.windows.get(0));
    }

    @Test
    public void pollingClientStripsBuffersAndWritesUnderAnId() throws Exception
    {
        server();
        PollingClient client = new PollingClient("localhost", "4000", false);
        // Lines written without an id go under the one set here, 5; an id passed to write, such as
        // 7, is used instead.
        client.setId("5");
        assertEquals(0, client.available());
        client.write("hello", "7");
        assertEquals("7 hello", next());
        server().send("L 1 S N x x x NONE");
        // available counts the characters of the pending line: 18 for L 1 S N x x x NONE.
        assertEquals(18, client.available());
        assertEquals("L 1 S N x x x NONE", client.read());
        client.write("again");
        assertEquals("5 again", next());
        server().send("E");
        assertEquals("E", client.read());
    }

    /** What PollingClient makes of a reply whose body a server sends in parts, a pause before each. */
    static String reply(String... parts) throws Exception
    {
        // Port 0 takes any free port. The server reads the request through its blank line, sends a
        // bare HTTP/1.0 header, then writes each part after a flush and a 300 ms pause.
        try (ServerSocket port = new ServerSocket(0)) {
            CompletableFuture.runAsync(() -> {
                try (Socket socket = port.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!in.readLine().isEmpty())
                        ;
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                    for (String part : parts) {
                        out.flush();
                        Thread.sleep(300);
                        out.write(part.getBytes());
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            PollingClient client = new PollingClient("localhost", "" + port.getLocalPort(), false);
            // Reads only when available finds data, and otherwise gives NODATA.
            return client.available() > 0 ? client.read() : PollingClient.NODATA;
        }
    }

    @Test
    public void aReplyIsReadToItsEndAndAShortOneKeptWhole() throws Exception
    {
        assertEquals("SHORT", reply("SHORT"));
        // The HTML wrapper arriving in two pieces is read to its end and stripped down to E, while
        // a body without markup comes back as it is.
        assertEquals("E", reply("<HTML><HEAD></HEAD><BODY>\n", "E</BODY></HTML>\n"));
    }

    @Test
    public void stopEndsReadsPolling() throws Exception
    {
        server();
        PollingClient client = new PollingClient("localhost", "4000", false);
        client.setDelay(1);
        // read blocks while the polls find nothing; after a second and a half it has still not
        // returned, and stop makes it return NODATA within three seconds.
        CompletableFuture<String> read = CompletableFuture.supplyAsync(client::read);
        Thread.sleep(1500);
        assertFalse(read.isDone());
        client.stop();
        assertEquals(PollingClient.NODATA, read.get(3, TimeUnit.SECONDS));
    }

    @Test
    public void setFirewallSendsThroughTheProxy() throws Exception
    {
        server();
        // callcentre.invalid can't resolve, as .invalid names never do, so the line reaching the
        // server shows it went through the proxy at localhost:4000.
        PollingClient client = new PollingClient("callcentre.invalid", "4000", false);
        client.setFirewall(true, "localhost", "4000");
        client.write("through the proxy", "9");
        assertEquals("9 through the proxy", next());
    }
}
