/*
 * Runs the monitor with the Browser set to the ms or netscape VM, or with java.version reporting
 * an old release. It checks how VBLink shows URLs under each VM, and what the monitor shows on an
 * old one. Output lines from VBLink and the Browser's frame loads are awaited in the text Harness
 * captures.
 */
import static org.junit.Assert.*;

import java.awt.Label;
import java.awt.Window;
import java.awt.event.WindowEvent;

import netscape.javascript.JSObject;
import org.junit.Test;

/** The browser stand-in standing in for Internet Explorer's and Netscape's VMs, and for an old one. */
public class VMTest extends Harness
{
    @Test
    public void underInternetExplorerVBLinkNavigatesTheHostingBrowser() throws Exception
    {
        // Under ms the Browser wraps applets in BrowserAppletFrame, and its Host answers
        // QueryService and Navigate2 by loading the URL into the named frame, which is the load
        // the last await sees.
        try (Call call = new Call("ms")) {
            call.send("U 99 all U^^http://localhost:4000/output.html?pushed");
            await("init: Browser is Internet Explorer using MS VM.");
            await("Displaying url: http://localhost:4000/output.html?pushed in frame: VB_OUTPUT");
            await("VB_OUTPUT <- http://localhost:4000/output.html?pushed");
        }
    }

    @Test
    public void underInternetExplorerTheUsersUrlIsSentButNotShown() throws Exception
    {
        // The user's URL still goes to the call centre, but VBLink is never launched to show it;
        // the one second pause gives a launch time to show up in the count.
        try (Call call = new Call("ms").connected()) {
            field(call.applet(), 0).setText("localhost:4000/output.html");
            press(button(call.applet(), 0));
            assertEquals("U 1234 all U^^http://localhost:4000/output.html", call.read());
            Thread.sleep(1000);
            assertEquals(0, count("VBLink <- "));
        }
    }

    @Test
    public void underNetscapeVBLinkFindsTheFrameAndSetsItsLocationOnce() throws Exception
    {
        // Under netscape VBLink is granted UniversalBrowserRead and loads the frame, then finds it
        // already showing that URL and does not load it again, as the count of one confirms.
        try (Call call = new Call("netscape")) {
            call.send("U 99 all U^^http://localhost:4000/output.html?pushed");
            await("init: Browser is Netscape using Netscape VM.");
            await("PrivilegeManager: granted UniversalBrowserRead");
            await("VB_OUTPUT <- http://localhost:4000/output.html?pushed");
            await("setHref: alreaady there!");
            assertEquals(1, count("VB_OUTPUT <- http://localhost:4000/output.html?pushed"));
        }
    }

    @Test
    public void underNetscapeAMissingFrameIsNotFoundAndANestedOneIs() throws Exception
    {
        try (Call call = new Call("netscape")) {
            // A frame name found nowhere in the pages is reported and loads nothing, as the zero
            // count at the end checks.
            call.send("U 99 all U^^http://localhost:4000/output.html^^nowhere^^nowhere");
            await("setHref: Failed to find frame nowhere");
            // Loading caller_link.html into VB_OUTPUT nests a VB_LINK frame inside it, so the next
            // URL is aimed at a frame one level down.
            call.send("U 99 all U^^http://localhost:4000/caller_link.html");
            await("VB_OUTPUT <- http://localhost:4000/caller_link.html");
            call.send("U 99 all U^^http://localhost:4000/output.html?nested^^VB_LINK^^VB_LINK");
            await("VB_LINK <- http://localhost:4000/output.html?nested");
            JSObject window = JSObject.getWindow(call.applet().getAppletContext().getApplet("VBLink"));
            // From VBLink's window, parent.frames[1][0] is the first frame inside the second
            // top-level frame and holds the nested URL, while frames[0] still shows link.html.
            assertEquals("http://localhost:4000/output.html?nested", window.eval("parent.frames[1][0].location.href"));
            assertEquals("http://localhost:4000/link.html", window.eval("parent.frames[0].location.href"));
            assertEquals(0, count("nowhere <- "));
        }
    }

    @Test
    public void anOldVMGetsTheDialogWhoseCloseLeavesThePage() throws Exception
    {
        String version = System.getProperty("java.version");
        // Reported as 1.4.2 for this test only; the finally restores it so later tests see the
        // real version.
        System.setProperty("java.version", "1.4.2");
        try {
            Browser browser = open("sun");
            InfoDialog dialog = null;
            // Polls up to 200 times, 50 ms apart, for an InfoDialog that is showing.
            for (int i = 0; i < 200 && dialog == null; i++, Thread.sleep(50))
                for (Window window : Window.getWindows())
                    if (window instanceof InfoDialog && window.isShowing())
                        dialog = (InfoDialog) window;
            StringBuilder text = new StringBuilder();
            for (Label label : all(dialog, Label.class))
                text.append(label.getText()).append('\n');
            assertEquals("This browser runs Java 1.4.2.\nThe call monitor needs Java 1.5 or later.\n"
                + "Close this message to leave the page.\n", text.toString());
            // Closing the dialog runs openUrl() and self.close() as page script, and self.close()
            // closes the window, leaving none open.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            await("_top script: openUrl()");
            await("_top script: self.close()");
            assertTrue(browser.windows.isEmpty());
        } finally {
            System.setProperty("java.version", version);
        }
    }
}
