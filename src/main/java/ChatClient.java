import java.applet.Applet;
import java.awt.Button;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

/**
 * Chat window logic: collects typed text, echoes it and remote text into the output area, and
 * tells observers when text is ready. Wrapping uses metrics, which stay null until show() has run.
 */
public class ChatClient implements ActionListener
{

    /* ----------------------------------------------------
       Identifiers
       ----------------------------------------------------  */
    /** Notify the observers of input text **/
    public static final String TEXTCHANGED = "TEXT";

    /** Notify the observers of user closed chat window **/
    public static final String EXIT = "EXIT";

    /**
     * -1 means no id, so observers get the bare message; any other value is appended after a
     * space, e.g. "TEXT 3".
     */
    private int id = -1;

    private Applet parent;

    private ClientObservable obs = new ClientObservable();

    private String textToSend = "";

    /** The metrics **/
    private FontMetrics metrics;

    /**
     * When false, pressing Enter in the input field sends nothing and only the send button sends.
     */
    private boolean doReturn = true;

    /*  Widgets */
    private Panel inputPanel;
    private Label inputFieldLabel;
    private TextField inputField;
    private Button sendButton;

    private Panel outputPanel;
    private TextArea outputArea;

    public void noReturn()
    {
        doReturn = false;
    }

    /* --------------------------------------------------------
       Constructor
       -------------------------------------------------------- */
    public ChatClient(Applet app, Observer observer, Panel chatPanel)
    {
        parent = app;
        obs.addObserver(observer);
        outputPanel = chatPanel;
        initialize();
    }

    public ChatClient(Applet app, Observer observer, int id, Panel chatPanel)
    {
        this(app, observer, chatPanel);
        this.id = id;
    }

    /* --------------------------------------------------------
            CLASS METHODS
       -------------------------------------------------------- */
    public String getText()
    {
        // Hands out the pending text once and clears it, so a second call returns "" until the
        // user sends again.
        String text = textToSend;
        textToSend = "";
        return text;
    }

    /** Determine the number of chars to display on a line **/
    public int wrappedText(String text, int wrapWidth)
    {
        // Get the last ' ' character
        int pos = text.lastIndexOf(" ");

        // If there is a space character
        if ((pos > 0) &&
            (metrics.stringWidth(text.substring(0, pos)) > wrapWidth))
        {
            // Drops everything from the last space on and searches again, so the result is the
            // last space whose prefix fits. For "aa bb cc", if "aa bb" is too wide the search
            // retries on "aa bb" and may settle on the space after "aa".
            return wrappedText(text.substring(0, pos), wrapWidth);
        }
        // There is no space character
        // So, just return -1
        if (pos < 1)
        {
            // A space at index 0 is treated the same as no space.
            pos = -1;
        }
        return pos;
    }

    /** Wrap the text to the output area **/
    public void putWrappedText(String text, String prepend)
    {
        // The usable line width is the area width less 25 pixels.
        int wrapWidth = outputArea.getSize().width - 20 - 5;

        String prependedText = prepend + text;

        // The width test is made on the text as it is shown, with the prefix
        if (metrics.stringWidth(prependedText) > wrapWidth)
        {
            int pos;

            // pos indexes prependedText, not text. A break is only taken more than 10 characters
            // past the prefix; otherwise the text goes out as one line.
            pos = wrappedText(prependedText, wrapWidth);

            // Wrap the text and indent it
            if (pos > prepend.length() + 10)
            {
/**
*  putWrappedText() could be called many times with the same text
*  because it is recursive;  you only want to put the text to
*  the output area ONCE
**/
                outputArea.append(prependedText.substring(0, pos));
                outputArea.append("\n");
                // pos+1 skips the space at the break so the next line does not start with it.
                String remainingText = prependedText.substring(pos+1, prependedText.length());
                // Continuation lines get seven extra spaces of indent, and the recursion measures
                // that indent too.
                remainingText = "       " + remainingText;

                putWrappedText(remainingText, prepend);  // recursive
            }
            else
            {
                // Space-character not found
                // So, just put to the output area
                outputArea.append(prependedText);
            }
        }
        else
        {
            // Don't wrap the text
            outputArea.append(prependedText);
        }
    }

    public void putText(String text)
    {
        // Remote text gets a localized label and no indent. The newline afterwards ends the entry,
        // since putWrappedText adds none after the last piece.
        String s = LocalizedResource.getString("ids_ChatClient_remote");
        putWrappedText(s + text, "");
        outputArea.append("\n");
    }

    private void sendText()
    {
        // Appends to any text that getText() has not yet collected, so unsent text accumulates.
        textToSend = textToSend + inputField.getText();
        if (textToSend == null)
        {
            textToSend = "";
        }
        inputField.setText("");

        String s = LocalizedResource.getString("ids_ChatClient_local");
        // The local echo is indented by three spaces to set it apart from remote lines.
        putWrappedText(s + textToSend + "\n", "   ");

        // Observers are told only after the echo. getText() then returns the accumulated text.
        notifyObservers(TEXTCHANGED);
        inputField.requestFocus();
    }

    public void disableChat()
    {
        inputField.setEnabled(false);
        sendButton.setEnabled(false);
    }

    public void enableChat()
    {
        inputField.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /* --------------------------------------------------------
       Initialize the widgets
       -------------------------------------------------------- */
    private void initialize()
    {
        // Display version number here
        Object[] replacementAry = new Object[1];
        replacementAry[0] = Version.getVersion();
        System.out.println(LocalizedResource.getString("idt_ChatClient_version",
                                                       replacementAry));

        inputPanel = new Panel();

        //////////////////////
        // Creating the chat panel
        //////////////////////

        // Create the chat label, text field and button
        GridBagLayout gbag = new GridBagLayout();

        String sendLabelString = LocalizedResource.getString("idb_ChatClient_sendLabel");
        inputFieldLabel = new Label(sendLabelString);

        inputField = new TextField();
        inputField.addActionListener(this);

        sendButton = new Button(LocalizedResource.getString("idb_ChatClient_send"));
        sendButton.addActionListener(this);

        // Add the widgets to the chat panel
        inputPanel.setLayout(gbag);
        // Padding lives in GridBagAdder's shared static constraints, so it is set again before
        // each panel's adds.
        GridBagAdder.setPadding(0, 0, new Insets(1, 1, 1, 1));
        GridBagAdder.add(inputPanel, inputFieldLabel, 0, 0, 1, 1, 0, 0,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER);
        GridBagAdder.add(inputPanel, inputField, 1, 0, 1, 1, 1, 1,
                         GridBagConstraints.HORIZONTAL,
                         GridBagConstraints.CENTER);
        GridBagAdder.add(inputPanel, sendButton, 2, 0, 1, 1, 0, 1,
                         GridBagConstraints.NONE,
                         GridBagConstraints.CENTER);

        // Create the chat output text area
        outputArea = new TextArea();
        outputArea.setEditable(false);

        // Add the widgets to the output panel
        outputPanel.setLayout(gbag);
        GridBagAdder.setPadding(0, 0, new Insets(1, 1, 1, 1));
        GridBagAdder.add(outputPanel, outputArea, 0, 0, 1, 1, 0, 1,
                         GridBagConstraints.HORIZONTAL,
                         GridBagConstraints.CENTER);
        GridBagAdder.add(outputPanel, inputPanel, 0, 1, 1, 1, 0, 1,
                         GridBagConstraints.HORIZONTAL,
                         GridBagConstraints.CENTER);
        // Chat starts disabled; enableChat() must be called before the user can type or send.
        disableChat();
    }

    /* --------------------------------------------------------
       Show the chat
       -------------------------------------------------------- */
    public void show()
    {
        // Metrics are taken here rather than in initialize(), so no text can be wrapped before
        // show().
        metrics = outputArea.getFontMetrics(outputArea.getFont());
        inputField.requestFocus();
    }

    /* --------------------------------------------------------
            EVENT HANDLERS
       -------------------------------------------------------- */
    public void actionPerformed(ActionEvent event)
    {
        // The button always sends; Enter in the field sends only while doReturn is true.
        if (event.getSource() == sendButton)
        {
            sendText();
        }
        else if ((event.getSource() == inputField) && doReturn)
        {
            sendText();
        }
    }

    /* --------------------------------------------------------
            MISCELLANEOUS
       -------------------------------------------------------- */
    private void notifyObservers(String message)
    {
        String id_message;
        if (id == -1)
        {
            id_message = message;
        }
        else
        {
            id_message = message + " " + id;
        }
        // Observable notifies nobody unless setChanged was called first. doSetChanged exposes that
        // protected call.
        obs.doSetChanged();
        obs.notifyObservers(id_message);
    }

}
