/*
 * Checks the applets' building blocks directly, without a call: ChatClient's sending, observer
 * notice and line wrapping, InfoDialog's button sets and answers, and that every resource key
 * quoted in the main sources resolves. It also checks URLDecoder's decoding under a default
 * charset other than UTF-8, and VBCallMonitor's colour names. Events are handed straight to
 * actionPerformed, so each check runs synchronously on the test thread.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The parts the applets are built from: ChatClient, InfoDialog, LocalizedResource, URLDecoder, setColor. */
public class PartsTest extends Harness
{
    /** A chat in a window of its own, so that it has a font to measure with. */
    static ChatClient chat(Panel panel, List<Object> told, int id)
    {
        // The observer records each message ChatClient sends its observers; the first constructor
        // argument is passed as null.
        ChatClient chat = new ChatClient(null, (o, message) -> told.add(message), id, panel);
        Frame frame = new Frame();
        frame.add(panel);
        frame.pack();
        chat.show();
        return chat;
    }

    static void act(ChatClient chat, Object source)
    {
        // Calls actionPerformed directly rather than dispatching an event, so the chat has reacted
        // before this returns.
        chat.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    public void chatTellsObserversAndHandsTheTextOutOnce()
    {
        List<Object> told = new ArrayList<>();
        Panel panel = new Panel();
        ChatClient chat = chat(panel, told, 3);
        chat.enableChat();
        TextField field = all(panel, TextField.class).get(0);
        field.setText("hello");
        act(chat, field);
        // With id 3 the observer gets TEXT 3; getText hands the text out once and gives an empty
        // string after that.
        assertEquals(List.of("TEXT 3"), told);
        assertEquals("hello", chat.getText());
        assertEquals("", chat.getText());
        assertTrue(all(panel, TextArea.class).get(0).getText().contains("You: hello"));
    }

    @Test
    public void noReturnLeavesOnlyTheButtonSending()
    {
        List<Object> told = new ArrayList<>();
        Panel panel = new Panel();
        // Id -1 makes the notice plain TEXT, with no id.
        ChatClient chat = chat(panel, told, -1);
        chat.noReturn();
        TextField field = all(panel, TextField.class).get(0);
        field.setText("hello");
        // After noReturn, Enter in the field tells no one; only the button sends.
        act(chat, field);
        assertTrue(told.isEmpty());
        act(chat, all(panel, Button.class).get(0));
        assertEquals(List.of("TEXT"), told);
        assertEquals("hello", chat.getText());
    }

    @Test
    public void aLongLineIsWrappedAtASpace()
    {
        Panel panel = new Panel();
        ChatClient chat = chat(panel, new ArrayList<>(), -1);
        // Sixty-one words are too long for one line of the area, so they wrap at spaces. Each
        // continuation line starts with seven spaces, the width of Agent: and its space, and no
        // word is split.
        chat.putText(" word" + " word".repeat(60));
        String[] lines = all(panel, TextArea.class).get(0).getText().split("\n");
        assertTrue(lines.length > 1);
        assertEquals("Agent: word word", lines[0].substring(0, 16));
        for (String line : lines)
            assertTrue(line, line.endsWith("word"));
        assertTrue(lines[1].startsWith("       word"));
    }

    @Test
    public void dialogButtonSetsAndAnswers()
    {
        Frame frame = new Frame();
        // Each button-set constant builds only its own buttons; the others stay null.
        InfoDialog close = new InfoDialog(frame, "t", "text", InfoDialog.Close);
        assertNotNull(close.closeButton);
        assertNull(close.okButton);
        InfoDialog ok = new InfoDialog(frame, "t", "text", InfoDialog.OK);
        assertNotNull(ok.okButton);
        assertNull(ok.cancelButton);
        InfoDialog okCancel = new InfoDialog(frame, "t", "text", InfoDialog.OKCancel);
        assertEquals("Cancel", okCancel.cancelButton.getLabel());
        InfoDialog yesNo = new InfoDialog(frame, "t", "text", InfoDialog.YesNo);
        assertEquals("Yes", yesNo.yesButton.getLabel());
        assertEquals("No", yesNo.noButton.getLabel());
        assertNull(yesNo.cancelButton);
        InfoDialog yesNoCancel = new InfoDialog(frame, "t", "text", InfoDialog.YesNoCancel);
        assertNotNull(yesNoCancel.cancelButton);

        ok.actionPerformed(new ActionEvent(ok.okButton, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(ok.answer());
        yesNo.actionPerformed(new ActionEvent(yesNo.yesButton, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(yesNo.answer());
        // Closing the dialog's window answers false even after Yes.
        yesNo.dispatchEvent(new WindowEvent(yesNo, WindowEvent.WINDOW_CLOSING));
        assertFalse(yesNo.answer());
        yesNoCancel.actionPerformed(new ActionEvent(yesNoCancel.yesButton, ActionEvent.ACTION_PERFORMED, ""));
        // The last button pressed decides: Cancel after Yes answers false.
        yesNoCancel.actionPerformed(new ActionEvent(yesNoCancel.cancelButton, ActionEvent.ACTION_PERFORMED, ""));
        assertFalse(yesNoCancel.answer());
        frame.dispose();
    }

    @Test
    public void everyKeyTheCodeAsksForExistsWithItsInserts() throws Exception
    {
        // Finds quoted keys starting with idb_, idd_, ids_ or idt_ in each main source; a comma
        // right after one marks a key passed with inserts, so its text must contain {0}.
        Pattern key = Pattern.compile("\"(id[bdst]_\\w+)\"(\\s*,)?");
        int keys = 0;
        for (Path source : Files.newDirectoryStream(Path.of("src/main/java"))) {
            Matcher m = key.matcher(Files.readString(source));
            for (; m.find(); keys++) {
                String text = LocalizedResource.getString(m.group(1));
                if (m.group(2) != null)
                    assertTrue(m.group(1), text.contains("{0}"));
            }
        }
        // More than 40 matches shows the pattern and the source path still find keys, so the loop
        // can't pass by finding none.
        assertTrue(keys > 40);
        // The compound status puts its two inserts on either side of a colon and a space.
        assertEquals("Call completed: the line was busy",
            LocalizedResource.getString("idt_VBCallMonitor_status_compoundMsg",
                new Object[] { "Call completed", "the line was busy" }));
    }

    /** Started in a JVM whose default charset is not UTF-8: exits 0 when UTF-8 text is decoded. */
    public static void main(String[] args)
    {
        // Each %C3%A9 is the two UTF-8 bytes of é, so this succeeds only if the decoder reads
        // bytes as UTF-8 whatever the default charset.
        System.exit(URLDecoder.decode("%C3%A9t%C3%A9").equals("\u00e9t\u00e9") ? 0 : 1);
    }

    @Test
    public void urlDecoderTurnsPlusAndHexIntoText() throws Exception
    {
        // Plus becomes a space, and %3d and %41 become = and A.
        assertEquals("a b=A", URLDecoder.decode("a+b%3d%41"));
        // Reruns main in a JVM whose default charset is ISO-8859-1.
        assertEquals(0, java("-Dfile.encoding=ISO-8859-1", "PartsTest").waitFor());
    }

    @Test
    public void setColorMapsTheTenNames()
    {
        // gray maps to Color.lightGray; an unknown name or null gives back the default passed in.
        VBCallMonitor monitor = new VBCallMonitor();
        String[] names = { "red", "blue", "yellow", "green", "white", "cyan", "magenta", "orange", "gray", "black" };
        Color[] colors = { Color.red, Color.blue, Color.yellow, Color.green, Color.white, Color.cyan,
            Color.magenta, Color.orange, Color.lightGray, Color.black };
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], colors[i], monitor.setColor(names[i], null));
        assertEquals(Color.pink, monitor.setColor("purple", Color.pink));
        assertEquals(Color.pink, monitor.setColor(null, Color.pink));
    }
}
