/*
 * Builds a modal dialog that shows a label or any given component above a centered row of buttons
 * chosen by an integer code. The constructor lays out the content, calls initButtons to create and
 * register the buttons, and offsets the dialog from its owner frame. A button press or closing the
 * window hides the dialog and records true for OK or Yes, and false for No, Close, Cancel or
 * closing; answer() then reports that choice.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class InfoDialog extends Dialog
            implements ActionListener
{
    /**
    * Some button types; note that yes + no = yesNo
    * and yes + no + cancel = yesNoCancel
    **/
    public static final int Close = 1;
    public static final int OK = 2;
    /**
     * Equals 6 (OK 2 plus Cancel 4); initButtons matches it exactly to add Cancel after OK.
     */
    public static final int OKCancel = Enum.OK + Enum.Cancel;
    public static final int YesNo = Enum.No + Enum.Yes;
    /**
     * Equals 28 (8 + 16 + 4); YesNo equals 24 and reaches the fallback branch of initButtons.
     */
    public static final int YesNoCancel = Enum.No + Enum.Yes + Enum.Cancel;

    /**
     * Each flag is a distinct power of two, so a sum of different flags gives a unique code.
     */
    static class Enum
    {
        public static final int Close = 1;
        public static final int OK = 2;
        public static final int Cancel = 4;
        public static final int No = 8;
        public static final int Yes = 16;
    }

    protected Button okButton;
    protected Button noButton;
    protected Button yesButton;
    protected Button closeButton;
    protected Button cancelButton;

    /**
     * Starts false, so answer() reports false until a button press or window close sets it.
     */
    protected boolean returnValue;

    public InfoDialog(Frame frame, String title, String text, int buttons)
    {
        this(frame, title, new Label(text), buttons);
    }

  public InfoDialog(Frame frame, String title, Component inputComp, int buttons)
  {
      super(frame, title, true);

  // Set the dialog layout
  setLayout(new BorderLayout(15, 15));
  add("Center", inputComp);

  // Set up the buttons
  Panel okCancelPanel = new Panel();
  initButtons(buttons, okCancelPanel);
  add("South", okCancelPanel);

  // Closing the window counts as a negative answer.
  addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent event)
          {
              hide();
              returnValue = false;
          }
      } );

      // Place the dialog offset from the frame's location
      Point frameLocation = frame.getLocation();
      // Places the dialog 50 pixels right of and below the frame's corner; pack() then sizes it to
      // its contents.
      setLocation(frameLocation.x + 50, frameLocation.y + 50);
      pack();
  }

    /**
     * Codes are compared for equality, not as bit sets: 1 gives Close, 2 or 6 give OK with Cancel
     * only for 6, and any other value, such as 24 or 4, gives Yes and No with Cancel only for 28.
     */
    public void initButtons(int buttons, Panel outPanel)
    {
        outPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 15));
        if (buttons == Close)
      {
          closeButton = new Button(LocalizedResource.getString("idb_InfoDialog_close"));
          closeButton.addActionListener(this);
          outPanel.add(closeButton);
         }
      else if ((buttons == Enum.OK) || (buttons == OKCancel))
      {
          okButton = new Button(LocalizedResource.getString("idb_InfoDialog_ok"));
          okButton.addActionListener(this);
          outPanel.add(okButton);

          if (buttons == OKCancel)
          {
              cancelButton = new Button(LocalizedResource.getString("idb_InfoDialog_cancel"));
              cancelButton.addActionListener(this);
              outPanel.add(cancelButton);
          }
      }
      else
      {
          // Create the yes/no button set

          yesButton = new Button(LocalizedResource.getString("idb_InfoDialog_yes"));
          yesButton.addActionListener(this);
          outPanel.add(yesButton);

          noButton = new Button(LocalizedResource.getString("idb_InfoDialog_no"));
          noButton.addActionListener(this);
          outPanel.add(noButton);

          if (buttons == YesNoCancel)
      {
          cancelButton = new Button(LocalizedResource.getString("idb_InfoDialog_cancel"));
          cancelButton.addActionListener(this);
          outPanel.add(cancelButton);
         }
      }
    }
    public boolean answer()
    {
        return returnValue;
    }

    public void actionPerformed(ActionEvent evt)
    {
        // Buttons not created for this code stay null, so they never match an event's source.
        if ((evt.getSource() == okButton) ||
            (evt.getSource() == yesButton))
        {
            hide();
            returnValue = true;
        }
        else if ((evt.getSource() == noButton) ||
                 (evt.getSource() == closeButton) ||
                 (evt.getSource() == cancelButton))
        {
            hide();
            returnValue = false;
        }
    }
}
