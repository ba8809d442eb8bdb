/*
 * Drives VBCallMonitor end to end: each Call opens caller.html in a Browser and accepts the
 * monitor's socket on port 4200. The test then writes call-centre lines and reads what the monitor
 * writes back: L lines for a leg's state, U lines for chat or a URL, and E, D or an invalid id to
 * end the call. Results are checked in two ways. One is the output Harness captures, including
 * each status line and each frame load the Browser prints as name <- url. The other is the
 * applet's own buttons and fields. Try-with-resources closes every Call, so windows are shut and
 * ports are freed before the next one opens.
 */
import static org.junit.Assert.*;

import java.awt.TextArea;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The monitor and VBLink started from their pages by the browser stand-in, the test playing the call centre. */
public class MonitorTest extends Harness
{
    @Test
    public void startsBuildsItsWindowAndRegisters() throws Exception
    {
        try (Call call = new Call("sun")) {
            // The monitor registers before anything is sent to it: first an M line with the
            // caller's id 1234 and its address, then an S line with the subject still in URL form,
            // plus signs for spaces.
            assertEquals("M 1234 127.0.0.1", call.read());
            assertEquals("S Question+about+my+order", call.read());
            await("_top status: Call status: We will call you at 5551234.");
            assertEquals(1, all(call.applet(), HDivider.class).size());
            assertEquals("Send URL", button(call.applet(), 0).getLabel());
            assertEquals("Send", button(call.applet(), 1).getLabel());
            // Send URL stays disabled until both legs are connected, as
            // legMessagesShowTheCallsProgress checks after the C lines.
            assertFalse(button(call.applet(), 0).isEnabled());
        }
    }

    @Test
    public void legMessagesShowTheCallsProgress() throws Exception
    {
        try (Call call = new Call("sun")) {
            // Leg lines give the leg's id, 1234 for the caller and 99 for the agent, then its
            // state: S gives Calling you or Calling the call centre by which leg it names, C on
            // both legs gives Connected to the name in the last field, T gives Transferring.
            call.send("L 1234 S N x x x NONE");
            await("status: Call status: Calling you...");
            call.send("L 99 S N x x x NONE");
            await("status: Call status: Calling the call centre...");
            call.send("L 99 C N x x x Ann", "L 1234 C N x x x NONE");
            await("status: Call status: Connected to Ann");
            await(".callInProgress: connected");
            // Connection enables both the Send URL button and the chat field.
            assertTrue(button(call.applet(), 0).isEnabled());
            assertTrue(field(call.applet(), 1).isEnabled());
            call.send("L 99 T N x x x NONE");
            await("status: Call status: Transferring your call...");
        }
        try (Call call = new Call("sun")) {
            // A fresh call with the legs arriving in another order, and U in place of N, still
            // reaches Connected to Ann.
            call.send("L 1234 C N x x x NONE", "L 99 S U x x x NONE", "L 99 C U x x x Ann");
            await("status: Call status: Connected to Ann");
        }
    }

    @Test
    public void aDisconnectShowsItsPageAndEndsTheCall() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            // A D line with reason NO_AGENTS loads the NoAgents message page into VB_OUTPUT, sets
            // the completed status with its reason and ends the monitor's loop, leaving the
            // controls disabled.
            call.send("L 99 D N x x x NONE NO_AGENTS");
            await("VB_OUTPUT <- http://localhost:4000/default/messages/NoAgents");
            await("status: Call status: Call completed: no agent is available");
            await(".run: Shutdown");
            assertFalse(button(call.applet(), 0).isEnabled());
            assertFalse(field(call.applet(), 1).isEnabled());
        }
    }

    @Test
    public void chatGoesBothWays() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            // Chat arrives as U 99 all C and the text; the area shows it after an Agent: prefix.
            call.send("U 99 all C hello there");
            TextArea chat = all(call.applet(), TextArea.class).get(0);
            await(chat, "Agent: hello there\n");
            assertEquals("Agent: hello there\n", chat.getText());
            field(call.applet(), 1).setText("hi");
            // Enter in the chat field and a click on Send both write the text back under the
            // caller's id 1234, and the area echoes it after three spaces and You:.
            press(field(call.applet(), 1));
            assertEquals("U 1234 all C hi", call.read());
            assertTrue(chat.getText().endsWith("   You: hi\n"));
            field(call.applet(), 1).setText("and more");
            press(button(call.applet(), 1));
            assertEquals("U 1234 all C and more", call.read());
            // The transfer line runs straight into a chat line with no line break between them;
            // both must be acted on, as the status and the appended chat text are both awaited.
            call.send("L 99 T N x x x NONEU 99 all C appended");
            await("status: Call status: Transferring your call...");
            await(chat, "Agent: appended\n");
            assertTrue(chat.getText().endsWith("Agent: appended\n"));
        }
    }

    @Test
    public void anAgentsUrlReachesVBLinkWhichIsLaunchedOnce() throws Exception
    {
        try (Call call = new Call("sun")) {
            // The first URL from the agent opens caller_link.html in a window named VBLink before
            // the URL itself reaches VB_OUTPUT.
            call.send("U 99 all U^^http://localhost:4000/output.html");
            await("VBLink <- http://localhost:4000/caller_link.html");
            await("VB_OUTPUT <- http://localhost:4000/output.html");
            call.send("U 99 all U^^/default/messages/Connected?cmd=refresh");
            await("VB_OUTPUT <- http://localhost:4000/default/messages/Connected?cmd=refresh&interface=default");
            call.send("U 99 all U^^localhost:4000/output.html?cmd=goodbye");
            await("VB_OUTPUT <- http://localhost:4000/output.html?cmd=goodbye&interface=default");
            // Later URLs reuse the running VBLink, so its window is loaded only once in the whole
            // call.
            assertEquals(1, count("VBLink <- "));
        }
        // VBLink's window never opens, as under a pop-up blocker: the monitor stops waiting for it
        try (Call call = new Call(new Browser("sun") {
            // Drops every load aimed at the VBLink window.
            synchronized void showDocument(URL url, String target)
            {
                if (!target.equals("VBLink"))
                    super.showDocument(url, target);
            }
        })) {
            // The leg line after the URL still changes the status, so the monitor does not stay
            // blocked waiting for a VBLink that never starts.
            call.send("U 99 all U^^http://localhost:4000/output.html", "L 1234 S N x x x NONE");
            await("status: Call status: Calling you...");
        }
    }

    @Test
    public void sendUrlSendsTheUsersUrlAndShowsIt() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            field(call.applet(), 0).setText("/");
            press(button(call.applet(), 0));
            field(call.applet(), 0).setText(" ");
            press(button(call.applet(), 0));
            field(call.applet(), 0).setText("localhost:4000/output.html");
            press(button(call.applet(), 0));
            assertEquals("U 1234 all U^^http://localhost:4000/output.html", call.read());
            await("VB_OUTPUT <- http://localhost:4000/output.html");
        }
    }

    @Test
    public void endOfMonitoringAndAnInvalidCallId() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            // E ends monitoring: the status shows control transferred, the read loop stops, Send
            // URL is hidden and chat is disabled.
            call.send("E");
            await("status: Call status: Call control transferred");
            await(".run: readThread is null; quitting");
            assertFalse(button(call.applet(), 0).isVisible());
            assertFalse(field(call.applet(), 1).isEnabled());
        }
        try (Call call = new Call("sun")) {
            // An unknown call id ends the call with the completed status.
            call.send("INVALID_CALLID_TO_MONITOR");
            await("status: Call status: Call completed");
        }
    }

    @Test
    public void closingTheWindowHangsUpAndShutsVBLinkDown() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            call.send("U 99 all U^^http://localhost:4000/output.html");
            await("VB_OUTPUT <- http://localhost:4000/output.html");
            // Closing the caller's window makes the monitor hang up the caller's leg with H and
            // its id, then load the SessionCompleted page and shut down.
            call.browser.close(call.browser.windows.get(0));
            assertEquals("H1234", call.read());
            await("VB_OUTPUT <- http://localhost:4000/default/messages/SessionCompleted");
            await(".run: Shutdown");
        }
    }

    @Test
    public void closingAfterTheCallersLegWasTransferredHangsUpTheAgentsLeg() throws Exception
    {
        try (Call call = new Call("sun").connected()) {
            // Once the caller's leg has been transferred, the hang-up names the agent's leg 99
            // instead.
            call.send("L 1234 T N x x x NONE", "L 99 T N x x x NONE");
            await("status: Call status: Transferring your call...");
            call.browser.close(call.browser.windows.get(0));
            assertEquals("H99", call.read());
        }
    }

    /** Started in a process of its own: opens the caller's page, tells the monitor VBLink's window is shut, closes the page. */
    public static void main(String[] args) throws Exception
    {
        // Runs in a separate JVM started by closingAfterShutdownEndsTheProgram; the final sleep
        // outlasts that test's 15 second wait, so the process passes only if closing the page ends
        // it.
        Browser browser = new Browser("sun");
        browser.showDocument(new URL("http://localhost:4000/caller.html"), "_top");
        ((VBCallMonitor) browser.windows.get(0).applets.get(0)).shutdown();
        browser.close(browser.windows.get(0));
        Thread.sleep(20000);
    }

    @Test
    public void closingAfterShutdownEndsTheProgram() throws Exception
    {
        // Starts the page server in this JVM and holds port 4200 open so the child's monitor can
        // connect; nothing is read or written on it.
        server();
        try (ServerSocket port = new ServerSocket(4200)) {
            Process browser = java("MonitorTest");
            assertTrue(browser.waitFor(15, TimeUnit.SECONDS));
            // Closing the window after shutdown must end the child with exit value 1, having
            // printed the Click close X message.
            assertEquals(1, browser.exitValue());
            assertTrue(new String(browser.getInputStream().readAllBytes()).contains("Click close X after VBLink window closed!"));
        }
    }

    @Test
    public void vblinkShowsEachUrlInTheFrameItNamesAndShutsDown() throws Exception
    {
        try (Call call = new Call("sun")) {
            // With these extra fields the first URL loads into VB_OUTPUT and the second into a new
            // window named NEWWIN.
            call.send("U 99 all U^^http://localhost:4000/output.html?1^^VB_OUTPUT_2^^VB_OUTPUT_2");
            await("VB_OUTPUT <- http://localhost:4000/output.html?1");
            call.send("U 99 all U^^http://localhost:4000/output.html?2^^elsewhere^^NEWWIN");
            await("NEWWIN <- http://localhost:4000/output.html?2");
            VBLink link = (VBLink) call.applet().getAppletContext().getApplet("VBLink");
            // stop and start run on another thread with a five second limit, so a hang in either
            // fails the test instead of blocking it.
            CompletableFuture.runAsync(() -> {
                link.stop();
                link.start();
            }).get(5, TimeUnit.SECONDS);
            // hello reports the VBLink window as open, and VBLink's shutdown is received by the
            // monitor, which then ends its run loop.
            link.hello();
            await("hello: Applet window was opened!");
            link.shutdown();
            await("received shutdown message from VBLink");
            await(".run: Ending 'run' loop.");
        }
    }
}
