import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

/**
* Monitor the status of calls.  The applet has a media and a data aspect.
* The media aspect displays the state of the call in the browser's status bar.
* The data aspect is a chat window together with a field for sending URLs.
*
*<p> Parameters are as follows.  Only callId is required.<br>
*<ul>
*   <li> callId * unique id to the call
*   <li> protocol - Protocol to use to fetch URLs (http,https); defaults to http
*   <li> chat - Controls the IP chat feature; values on or off
*   <li> IP - IP Address of applet; derived from the local host if absent
*   <li> usermsg - user requested information sent to the server
*   <li> callMethod - telephony vs. ip calling; describes to user how they will be contacted
*   <li> callingNum - Phone number of the caller; BROWSER for a text only session
*   <li> interface - Name of the voicebutton interface to use, forwarded to any http commands on user forwarded URLs; defaults to default
*</ul>
*
*<p><code>&lt;applet code="VBCallMonitor" width=250 height=150 name="VBCallMonitor" mayscript&gt;
*<br>&lt;param name="callId" value="<i>callId</i>"&gt;
*<br>&lt;param name="protocol" value="<i>protocol</i>"&gt;
*<br>&lt;param name="chat" value="<i>chat</i>"&gt;
*<br>&lt;param name="IP" value="<i>IP</i>"&gt;
*<br>&lt;param name="usermsg" value="<i>usermsg</i>"&gt;
*<br>&lt;param name="callMethod" value="<i>callMethod</i>"&gt;
*<br>&lt;param name="callingNum" value="<i>callingNum</i>"&gt;
*<br>&lt;param name="interface" value="<i>interface</i>"&gt;
*<br>&lt;/applet&gt;</code></p>
*<p>* - required</p>
*<p>The hosting page must define the JavaScript function openUrl(), which is
*    called when the user declines to continue with an unsupported VM.</p>
*/
public class VBCallMonitor extends Applet implements Observer, Runnable, ActionListener {
	// Inbound data messages
	private final static String MONITOR_REQUEST = "M";
	private final static String LEG_CMD = "L";
	private final static String USER_MSG = "U";
	private final static String ENDMONITOR = "E";
	private final static String ENDCALL = "H";
	private final static String CHAT = "C";
	private final static String URL = "U";
	// invalid callId from SessionManager
	private final static String INVALID_REQUEST = "INVALID_CALLID_TO_MONITOR";
	private final static String SET_INFO = "S";
	//LegState Messages
	private final static String CONNECT = "C";
	private final static String SETUP = "S";
	private final static String TRANSFER = "T";
	private final static String PRESETUP = "P";
	private final static String DISCONNECT = "D";

	//Capabilities
	private final static String MESSAGE_CAPABLE = "U";

	// Chat settings
	private final static String CHATON = "on";
	private final static String CHATOFF = "off";
	private final static String CHATONLY = "only";

	//Network ports
	private final static int DIRECT_SERVER_PORT = 4200;
	private final static String POLLING_SERVER_PORT = "4000";

	private final static String VB_OUTPUT_WINDOW = "VB_OUTPUT";
	private final static String VB_PREFS_WINDOW = "VB_PREFS";

	// Applet specific
	private ServerSocket listenSocket = null; // socket for client to connect
	private Socket clientSocket = null;
	private PrintStream out = null;
	private boolean callInProgress = false; // marks if call is in progress
	private boolean callEverConnected = false;
	private boolean vbLinkWindowClosed = false;
	private boolean firstMsg = true;

	// VBLink connection
	private static final int VBLINK_PORT = 3369;
	private static final String VBLINK_URL = "caller_link.html";
	private static final String VBLINK_NAME = "VBLink";
	private static final String VBLINK_SHUTDOWN_MESSAGE = "S";
	private static final int VBLINK_TIMEOUT = 1000; // 1 sec
	private static final int VBLINK_ACCEPT_TIMEOUT = 10000; // 10 sec
	// Java VM versions
	private static final int SVMVERSION_MAJOR_POS = 0;
	private static final int SVMVERSION_MINOR_POS = 2;
	//URLs fetched on Page Changes to load messages into Voicebutton Interface
	private String VB_PREFERENCES_URL;
	private String VB_MESSAGE_URL;

	private VBCallMonitor monitor;
	private Panel aPanel;
	private Color foreground;
	private Color background;
	private Color buttonForeground;
	private Color buttonBackground;
	private boolean customerContacted = false;
	private boolean agentContacted = false;
	private boolean callTransfered = false;
	private boolean localLegTransfered = false;
	private boolean agentIP = false;
	private boolean agentIPAllowed = true;
	private String agentName;

	//applet parameters
	private String remoteId;
	private String callId;
	private String chatType;
	private String callingMethod;
	private String callingNumber;
	private String usermsg;
	private String ipAddress;
	private String interfaceName;
	private String protocol;
	private String vmVersion;

	// I/O stuff
	private boolean direct; // marks if direct socket connection was made
	private Socket sock;
	private BufferedReader input;
	private DataOutputStream output;
	private Thread readThread;
	private Date lastTime = new Date();

	private boolean displayDataButtons = true;

	// JAVA vm specific
	private boolean usesMicrosoftVM = false; // Derived from 'init()'
	private boolean usesNetscapeVM = false; // Derived from 'init()'
	private boolean usesOtherVM = false; // Derived from 'init()'
	// IP stuff
	private Object clientConn;
	private Object chat;

	//GUI
	private Panel chatPanel;
	private Panel mainPanel;
	private HDivider divider;

	private Panel urlPanel;
	private Label sendURLLabel;
	private TextField sendURLTextField;
	private Button sendURLButton;

	/*
	*Called when a chat message is typed.  Sends this message out to the
	*user.
	*@param obs The observable class with string
	*@param string The string to send to the user.
	*/
	public void update(Observable obs, Object string) {
		if (((String) string).equals(ChatClient.TEXTCHANGED)) {
			sendUserMessage(CHAT + " " + ((ChatClient) chat).getText());
		}
	}

	public void init() {
		debugPrint(this + ".init: VoiceButton Monitor Version " + Version.getLoad());
		// Get the VM used by the user's browser
		determineVM();
    if(usesMicrosoftVM || usesNetscapeVM || (usesOtherVM && isVMVersionValid()))
    {
      getParams();
      allocateGUI();
      buildGUI();

      callInProgress = false;
      callEverConnected = false;
      firstMsg = true;

      if (readThread == null) {
        readThread = new Thread(this);
        readThread.setPriority(Thread.NORM_PRIORITY - 1);
        readThread.start();
      }
      }
      else
        showDialogMsg();


	}

  private boolean isVMVersionValid(){

      boolean validVersion = false;

      vmVersion = System.getProperty("java.version");
      System.out.println("Sun java.version:" + vmVersion);

      //Check if major format present
      if((Integer.parseInt(vmVersion.split("\\D")[SVMVERSION_MAJOR_POS]) >= 2) ||
         (Character.getNumericValue(vmVersion.charAt(SVMVERSION_MINOR_POS)) >= 5))
        validVersion = true;

      return (validVersion);
  }

  private void showDialogMsg(){

    Label infoMsg1;
    Label infoMsg2;
    Label infoMsg3;
    GridBagLayout gridbag;
    Container cp;

    InfoDialog dlg;
    try{
      Object[] args = {vmVersion};

      cp = new Panel();
      gridbag = new GridBagLayout();

      infoMsg1 = new Label( LocalizedResource.getString("ids_VBCallMonitor_messageVMVersion1", args));
      infoMsg2 = new Label( LocalizedResource.getString("ids_VBCallMonitor_messageVMVersion2"));
      infoMsg3 = new Label( LocalizedResource.getString("ids_VBCallMonitor_messageVMVersion3"));
      cp.setLayout(gridbag);

      GridBagAdder.setPadding(0,0, new Insets(0,0,0,0));
      GridBagAdder.add(cp,infoMsg1,0,0,1,1,0,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER);
      GridBagAdder.add(cp,infoMsg2,0,GridBagConstraints.RELATIVE,1,1,0,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER);
      GridBagAdder.add(cp,infoMsg3,0,GridBagConstraints.RELATIVE,1,1,0,1,GridBagConstraints.HORIZONTAL,GridBagConstraints.CENTER);

      dlg = new InfoDialog(
                           new Frame(),
                           LocalizedResource.getString("ids_VBCallMonitor_VMVersionTitle"),
                           cp,
                           InfoDialog.Close
                          );

      dlg.show();
      //On a negative answer, open the page's URL and close this window.
      if(!dlg.answer()){
        JSObject win = JSObject.getWindow(this);
        win.eval("openUrl()");
        JSObject.getWindow(this).eval("self.close();");
      }
  }
  catch(Exception e)
  {
          System.out.println("Exception:"+e);
  }
}

	private void getParams() {
		//////////////////////////////////////////////////////////////////////
		// 	Get applet parameters
		//////////////////////////////////////////////////////////////////////
		callId = getParameter("callId");
		chatType = getParameter("chat");
		if (chatType == null)
			chatType = "NULL";
		ipAddress = getParameter("IP");
		usermsg = getParameter("usermsg");
		callingMethod = getParameter("callMethod");
		if (callingMethod == null)
			callingMethod = "NULL";
		callingNumber = getParameter("callingNum");
		if (callingNumber == null)
			callingNumber = "NULL";

		String agentComm = getParameter("agentComm");
		if ((agentComm != null) && (agentComm.equals(CHATOFF)))
			displayDataButtons = false;

		if (chatType.equals(CHATON)) {
			agentCanIp();
		} else if (chatType.equals(CHATOFF)) {
			agentIPAllowed = false;
		}
		interfaceName = getParameter("interface");
		if (interfaceName == null)
			interfaceName = "default";

		protocol = getParameter("protocol");
		if (protocol == null)
			protocol = "http";

		Object[] args = { interfaceName };
		VB_PREFERENCES_URL = LocalizedResource.getString("idt_VBCallMonitor_preferencesURL", args);
		VB_MESSAGE_URL = LocalizedResource.getString("idt_VBCallMonitor_messageURL", args);

	}

	private void determineVM() {
		//////////////////////////////////////////////////////////////////////
		// 	Derive the VM in use from the class name of the applet context
		//////////////////////////////////////////////////////////////////////
		try {
			String contextName = getAppletContext().toString();
			if (contextName.startsWith("com.ms.applet")) {
				usesMicrosoftVM = true;
				debugPrint(contextName		+ ": init: Browser is Internet Explorer using MS VM.");
			} else {
				if (contextName.startsWith("netscape.applet.")) {
					usesNetscapeVM = true;
					debugPrint(contextName
						+ ": init: Browser is Netscape using Netscape VM.");
				} else {
					usesOtherVM = true;
					debugPrint(contextName
						+ ": init: Browser is (probably) using Sun's VM.");
				}
			}
		} catch (Exception e) {
			usesOtherVM = true;
			debugPrint(this
				+ "init: Exception fetching applet context - assuming we are using generic VM: '"
				+ e
				+ "'");
		}
	}





	private void allocateGUI() {
		chatPanel = new Panel();
		mainPanel = new Panel();
		urlPanel = new Panel();

		divider = new HDivider();

		sendURLLabel = new Label(
			LocalizedResource.getString("idd_VBCallMonitor_sendURLLabel"));
		sendURLTextField = new TextField(15);
		sendURLButton =
			new Button(LocalizedResource.getString("idb_VBCallMonitor_sendURLButton"));
		Object[] args = { callingNumber };
		if (callingNumber.equals("BROWSER")) {
			setStatus(LocalizedResource.getString("ids_VBCallMonitor_status_textOnly"));
		} else if (callingMethod.equals("phone")) {
			setStatus(
				LocalizedResource.getString("idt_VBCallMonitor_status_phoning", args));
		} else {
			setStatus(
				LocalizedResource.getString("idt_VBCallMonitor_status_IPPhoning", args));
		}
		chat = new ChatClient(this, this,
		chatPanel);
	}

	private void buildGUI() {
		GridBagLayout gbg = new GridBagLayout();
		setBackground(Color.lightGray);
		urlPanel.setLayout(gbg);
		GridBagAdder.setPadding(0, 0, new Insets(1, 1, 1, 1));

		GridBagAdder.add(
			urlPanel,
			sendURLLabel,
			0,
			0,
			1,
			1,
			0,
			0,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER);
		GridBagAdder.add(
			urlPanel,
			sendURLTextField,
			1,
			0,
			1,
			1,
			1,
			0,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER);
		GridBagAdder.add(
			urlPanel,
			sendURLButton,
			2,
			0,
			1,
			1,
			0,
			0,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER);

		sendURLButton.addActionListener(this);
		sendURLButton.setEnabled(false);

		divider.setSize(0, 2);
		mainPanel.setLayout(gbg);
		GridBagAdder.setPadding(0, 0, new Insets(2, 2, 2, 2));
		// border round
		GridBagAdder.add(
			mainPanel,
			urlPanel,
			0,
			0,
			1,
			1,
			0,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER);
		GridBagAdder.add(
			mainPanel,
			divider,
			0,
			1,
			1,
			1,
			0,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER);
		GridBagAdder.add(
			mainPanel,
			chatPanel,
			0,
			2,
			1,
			1,
			0,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER);

		setLayout(gbg);
		GridBagAdder.add(
			this,
			mainPanel,
			2,
			0,
			1,
			1,
			1,
			0,
			GridBagConstraints.CENTER,
			GridBagConstraints.CENTER);

		((ChatClient) chat).show();

	}
	/**
	* Used internally to set the call status.  It displays messages in the
	* browser's status bar.
   * @param status The state of the call.
	*/
	private void setStatus(String status) {
		getAppletContext().showStatus(
			LocalizedResource.getString("idd_VBCallMonitor_callStatusLabel")
				+ " "
				+ status);
	}
	/**
	* Sets the name to the agent's name
	* @param name The agent's full name.
	*/
	private void setAgentName(String name) {
		if ((agentName == null)
			|| agentName.equals(LocalizedResource.getString("ids_VBCallMonitor_agentname_unknown"))) {
			if ((name != null)
				&& (!(name.equals("")))
				&& (!(name.equals("NONE")))) {
				agentName = URLDecoder.decode(name, StandardCharsets.UTF_8);
			}
		}
	}
	private void sendURL() {
		String url = sendURLTextField.getText().trim();
		if (agentIP) {
			if ((url.compareTo("") != 0) && (url.compareTo("/") != 0)) {
				String formattedURL = formatURL(url);
				sendUserMessage(URL + "^^" + formattedURL);

				if (!usesMicrosoftVM) {
					showURL(formattedURL);
				}
			}
		}
	}
	private void sendUserMessage(String message) {
		sendMessage(USER_MSG + " " + callId + " all " + message);
	}
	/**
	*Low level message sending.
	* @param message The message to send.
	*/
	private void sendMessage(String message) {
		if (direct) {
			try {
				debugPrint(this + ".sendMessage: Sending message: " + message);
				output.writeBytes(message + "\n");
			} catch (IOException e) {
				debugPrint(this + ".sendMessage: " + e);
			}
		} else {
			((PollingClient) clientConn).write(message);
		}
	}

	private void agentCanIp() {
		if (agentIPAllowed) {
			debugPrint(this + ".agentCanIP: agent can chat");
			agentIP = true;
		}
	}

	private void agentContacted() {
		agentContacted = true;
		if (customerContacted) {
			callInProgress();
		} else {
			setStatus(
				LocalizedResource.getString("ids_VBCallMonitor_status_contactCustomer"));
		}
	}

	private void customerContacted() {
		customerContacted = true;
		if (agentContacted) {
			callInProgress();
		} else {
			setStatus(
				LocalizedResource.getString("ids_VBCallMonitor_status_contactBusiness"));
		}
	}

	private void callTransfered() {
		setStatus(
			LocalizedResource.getString("ids_VBCallMonitor_status_transfer"));
		callTransfered = true;
	}

	private void ringingCustomer() {
		setStatus(
			LocalizedResource.getString("ids_VBCallMonitor_status_contactCustomer"));
	}

	private void ringingAgent() {
		setStatus(
			LocalizedResource.getString("ids_VBCallMonitor_status_contactBusiness"));
	}

	public boolean isCallInProgress() {
		return callInProgress;
	}

	private void callInProgress() {
		if (agentName != null) {
			Object[] args = { agentName };
			setStatus(
				LocalizedResource.getString(
					"idt_VBCallMonitor_status_progressConnected",
					args));
			sendURLButton.setEnabled(true);
			((ChatClient) chat).enableChat();

		} else {
			setStatus(
				LocalizedResource.getString("ids_VBCallMonitor_status_progress"));
		}
		callEverConnected = true;
		debugPrint(this + ".callInProgress: connected");
		callInProgress = true;
	}

	private void hangupCall() {

		if (localLegTransfered) {
			sendMessage(ENDCALL + remoteId);
		} else {
			sendMessage(ENDCALL + callId);
		}

		if (listenSocket != null) {
			try {
				listenSocket.close();
			} catch (Exception e) {
			}
			listenSocket = null;
		}
		if (out != null)
			displayMessage("SessionCompleted");
		callInProgress = false;
	}

	private void endCall(String reason) {
		String completedText =
			LocalizedResource.getString("ids_VBCallMonitor_status_completed");
		debugPrint(this + ".endCall: In end call message: " + reason);
		if (reason.length() > 0) {
			Object[] args = { completedText, reason };
			setStatus(
				LocalizedResource.getString(
					"idt_VBCallMonitor_status_compoundMsg",
					args));
		} else {
			setStatus(completedText);

		}
		sendURLButton.setEnabled(false);
		((ChatClient) chat).disableChat();
		callInProgress = false;
		shutdownVBLink(); // Close the connection to the VBLink applet

		//stop the thread
		readThread = null;
		if (listenSocket != null) {
			try {
				listenSocket.close();
			} catch (Exception e) {
			}
			listenSocket = null;
		}
	}

	public void stop() {

		debugPrint(this + ".stop: Stopped!");
		if (isCallInProgress())
			hangupCall();
		shutdownVBLink(); // Close the connection to the VBLink applet
		readThread = null;
		debugPrint(this + ".stop: Shut down VBLink.");
	}

	/* Destroy class */
	public void destroy(){
		try{
			if(vbLinkWindowClosed){
				System.exit(1);
			}
			if(sock != null){
				sock.close();
			}
		}catch(Exception ex){
			debugPrint(this + "destroy: " + ex );
		}
	}

	/* Marks the VBLink window as closed */
	public void shutdown(){
		vbLinkWindowClosed = true;
		debugPrint("Click close X after VBLink window closed!");
	}

	private void legCommand(String legCommand) {
		String[] token = new String[25];
		StringTokenizer st = new StringTokenizer(legCommand);
		int numTokens = st.countTokens();
		if (numTokens > 0) {
			for (int i = 0; (i < numTokens) && (i < 20); i++)
				token[i] = st.nextToken();
		}

		String legId = token[0];
		String capability = token[2];
		String action = token[1];
		String reason;
		if (numTokens > 7) {
			reason = token[7];
		} else {
			reason = "NONE";
		}
		String agentNameToken = token[6];
		if (legId.equals(callId)) {
			if (action.equals(SETUP)) {
				ringingCustomer();
			} else if (action.equals(CONNECT)) {
				customerContacted();
			} else if (action.equals(DISCONNECT)) {
				debugPrint(this
					+ ".legCommand: Disconnect reason = "
					+ reason);
				if (reason.equals("USER_BUSY")) {
					displayMessage("UserBusy");
					endCall(
						LocalizedResource.getString("ids_VBCallMonitor_endcall_busy"));
				} else if (reason.equals("CALLER_NO_ANSWER")) {
					displayMessage("CallerNoAnswer");
					endCall("");
				} else if (reason.equals("OFF_HOURS")) {
					displayMessage("OffHours");
					endCall("");
				} else if (reason.equals("SERVER")) {
					displayMessage("Server");
					endCall("");
				} else if (reason.equals("MAKECALL_FAILED")) {
					displayMessage("MakecallFailed");
					endCall("");
				} else if (reason.equals("ACD_NO_CALL_MEMORY")) {
					displayMessage("AcdNoCallMemory");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_NO_CALL_MEMORY"));
				} else if (reason.equals("ACD_CDN_NOT_FOUND")) {
					displayMessage("AcdCdnNotFound");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_CDN_NOT_FOUND"));
				} else if (reason.equals("ACD_DO_NOT_ANSWER")) {
					displayMessage("AcdDoNotAnswer");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_DO_NOT_ANSWER"));
				} else if (reason.equals("NO_AGENTS")) {
					displayMessage("NoAgents");
					endCall(
						LocalizedResource.getString("ids_VBCallMonitor_endcall_noAgents"));
				} else if (reason.equals("IMMEDIATE_DN_RELEASE_LINES")) {
					displayMessage("ImmediateDNReleaseLines");
					endCall("");
				} else if (reason.equals("CALL_TRANSFERRED")) {
					displayMessage("CallTransferred");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_CALL_TRANSFERRED"));
				} else if (reason.equals("CALL_RESTRICTED")) {
					displayMessage("CallRestricted");
					endCall("");
				} else if (
					reason.equals("SESSION_COMPLETED")
						|| reason.equals("COMMAND")
						|| reason.equals("NORMAL_CLEARING")
						|| (reason.equals("TEAR_DOWN"))) {
					displayMessage("SessionCompleted");
					endCall("");
				} else {
					debugPrint(this
						+ ".legCommand: termination without ever connecting");
				}
			} else if (action.equals(TRANSFER)) {
				localLegTransfered = true;
			}
		} else {
			debugPrint(this
				+ ".legCommand: legId is "
				+ legId
				+ " and callID is "
				+ callId);
			if (capability.equals(MESSAGE_CAPABLE) && !action.equals(DISCONNECT)) {
				agentCanIp();
				displayMessage("Connected");

				// connect message screenpop
				// if the agent is capable, send it.
				displayMessage("Connected");
				setAgentName(
					LocalizedResource.getString("ids_VBCallMonitor_agentname_unknown"));
			}
			if (action.equals(SETUP)) {
				ringingAgent();
			} else if (action.equals(CONNECT)) {
				//agent has answered
				if (remoteId == null) {
					remoteId = legId;
				}
				if (!agentNameToken.equals("NONE")) {
					setAgentName(agentNameToken);
				}
				agentContacted();
			} else if (action.equals(TRANSFER)) {
				if ((remoteId == null)
					|| (remoteId != null && remoteId.equals(legId))) {
					debugPrint(this + ".legCommand: Call has been transfered");
					callTransfered();
				}
			} else if (action.equals(DISCONNECT)) {
				debugPrint(this
					+ ".legCommand: Disconnect reason = "
					+ reason);
				if (reason.equals("USER_BUSY")) {
					displayMessage("UserBusy");
					endCall(
						LocalizedResource.getString("ids_VBCallMonitor_endcall_busy"));
				} else if (reason.equals("CALLER_NO_ANSWER")) {
					displayMessage("CallerNoAnswer");
					endCall("");
				} else if (reason.equals("OFF_HOURS")) {
					displayMessage("OffHours");
					endCall("");
				} else if (reason.equals("SERVER")) {
					displayMessage("Server");
					endCall("");
				} else if (reason.equals("MAKECALL_FAILED")) {
					displayMessage("MakecallFailed");
					endCall("");
				} else if (reason.equals("ACD_NO_CALL_MEMORY")) {
					displayMessage("AcdNoCallMemory");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_NO_CALL_MEMORY"));
				} else if (reason.equals("ACD_CDN_NOT_FOUND")) {
					displayMessage("AcdCdnNotFound");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_CDN_NOT_FOUND"));
				} else if (reason.equals("ACD_DO_NOT_ANSWER")) {
					displayMessage("AcdDoNotAnswer");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_DO_NOT_ANSWER"));
				} else if (reason.equals("NO_AGENTS")) {
					displayMessage("NoAgents");
					endCall(
						LocalizedResource.getString("ids_VBCallMonitor_endcall_noAgents"));
				} else if (reason.equals("IMMEDIATE_DN_RELEASE_LINES")) {
					displayMessage("ImmediateDNReleaseLines");
					endCall("");
				} else if (reason.equals("CALL_TRANSFERRED")) {
					displayMessage("CallTransferred");
					endCall(
						LocalizedResource.getString(
							"ids_VBCallMonitor_endcall_ACD_CALL_TRANSFERRED"));
				} else if (reason.equals("CALL_RESTRICTED")) {
					displayMessage("CallRestricted");
					endCall("");
				} else if (
					reason.equals("SESSION_COMPLETED")
						|| reason.equals("COMMAND")
						|| reason.equals("NORMAL_CLEARING")
						|| (reason.equals("TEAR_DOWN"))) {
					displayMessage("SessionCompleted");
					endCall("");
				} else {
					debugPrint(this
						+ ".legCommand: termination without ever connecting");
				}
			}
		}
	}

	private void displayMessage(String page) {
		int port = getCodeBase().getPort();
		if (port == -1) {
			showURL(
				protocol
					+ "://"
					+ getCodeBase().getHost()
					+ VB_MESSAGE_URL
					+ page);
		} else {
			showURL(
				protocol
					+ "://"
					+ getCodeBase().getHost()
					+ ":"
					+ port
					+ VB_MESSAGE_URL
					+ page);
		}
	}
	private void userMessage(String userMessage) {
		int spaceIndex = userMessage.indexOf(" ");
		int spaceIndexOld = userMessage.indexOf(" ", spaceIndex + 1);
		String id = userMessage.substring(0, spaceIndex);
		String requestType =
			userMessage.substring(spaceIndexOld + 1, spaceIndexOld + 2);
		String message = userMessage.substring(spaceIndexOld + 2, userMessage.length());

		if (isCallInProgress() != true) {
			agentCanIp();
			callInProgress();
		}

		if (requestType.equals(URL)) {
			StringTokenizer st = new StringTokenizer(message, "^^");
			String url = st.nextToken();
			String target = VB_OUTPUT_WINDOW;
			if (st.hasMoreTokens()) {
				target = st.nextToken();
			}
			String dest = target;
			if (st.hasMoreTokens()) {
				dest = st.nextToken();
			}
			// check refresh not just html with command=refresh on it.
			if (url.indexOf("cmd=refresh") >= 0) {
				int port = getCodeBase().getPort();
				if (port == -1) {
					url =
						protocol
							+ "://"
							+ getCodeBase().getHost()
							+ url
							+ "&interface="
							+ interfaceName;
				} else {
					url =
						protocol
							+ "://"
							+ getCodeBase().getHost()
							+ ":"
							+ port
							+ url
							+ "&interface="
							+ interfaceName;
				}
			} else if (url.indexOf("cmd=goodbye") >= 0) {
				url = url + "&interface=" + interfaceName;
			}
			showURL(url, target, dest);
		} else if (requestType.equals(CHAT)) {
			recieveChat(message);
		}
	}

	private void recieveChat(String message) {
		((ChatClient) chat).putText(message);
	}

	/**
	*Appends "http://" to the URL if neither it nor "javascript:" are found in
	*the URL.
	*@param url The URL to format.
	*/
	private String formatURL(String url) {
		String formattedURL;
		if (url.indexOf("://") == -1 && url.toLowerCase().indexOf("javascript:") == -1) {
			formattedURL = "http://" + url;
		} else {
			formattedURL = url;
		}
		return formattedURL;
	}

	private void showURL(String url) {
		showURL(url, VB_OUTPUT_WINDOW, VB_OUTPUT_WINDOW);
	}

	private void showURL(String url, String target, String destFrame) {
		// Display the URLs
		boolean success;
		debugPrint(this + ".showURL: Displaying url: " + url);
		success = forwardURL(formatURL(url), target, destFrame);
		if (success) {
			return;
		}
	}

	private synchronized boolean forwardURL(
		String url,
		String target,
		String destFrame) {
		//////////////////////////////////////////////////////////////////////
		// 	Forward the URL to the VBLinkInteractor applet
		//////////////////////////////////////////////////////////////////////

		if (!callInProgress && callEverConnected) {
			return false;
		}
		debugPrint(this + ".forwardURL: Forwarding URL to VBLink applet ...");

		if ((out == null || out.checkError()) && !launchVBLink()) {
			out = null;
			return false;
		} else {
			if (out != null) {
				// Format is: URL^^TARGET_FRAME^^DEST_FRAME
				// The first message is sent twice.
				out.println(url + "^^" + target + "^^" + destFrame);
				if (firstMsg) {
					firstMsg = false;
					out.println(url + "^^" + target + "^^" + destFrame);
				}
				return !out.checkError();
			} else {
				return false;
			}
		}
	}

	private synchronized void shutdownVBLink() {
		try {
			if (clientSocket != null) {
				out.println(VBLINK_SHUTDOWN_MESSAGE);
				out = null;
				clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception e) {
			debugPrint(this + ".shutdownVBLink: Failed to close VBLink.");
		}
		return;
	}

	private boolean launchVBLink() {
		if (callEverConnected && !callInProgress) {
			return false;
		}
		// Create server socket
		try {
			if (listenSocket == null) {
				listenSocket =
					new ServerSocket(VBLINK_PORT);
				listenSocket.setSoTimeout(VBLINK_ACCEPT_TIMEOUT);
				debugPrint(this + ".launchVBLink: Opened server socket ...");
			}
		} catch (IOException e) {
			debugPrint(this + ".launchVBLink: Failed to open server socket ...");
			return false;
		}

		Thread vbForwardThread = new VBForwardThread(this);
		vbForwardThread.start();

		// Launch VBLink ...
		Thread vbLinkThread = new VBLinkThread(this);
		vbLinkThread.start();

		try {
			// Explicity wait for thread that launches the VBLInkInteractor applet
			vbLinkThread.join();
			vbForwardThread.join();
		} catch (InterruptedException e) {
			debugPrint(this + ".launchVBLink: " + e);
			return false;
		}
		new VBWatchThread(this).start();
		return true;
	}

	/**
	*Internal wrapper class for watching whether the VBLink applet sends a
	*shutdown message.  If it does, or the connection fails, it calls
	*<code>shutdownVBLink</code>.
	*/
	static class VBWatchThread extends Thread {
		private final VBCallMonitor owner;

		VBWatchThread(VBCallMonitor owner) {
			this.owner = owner;
		}

		public void run() {
			//////////////////////////////////////////////////////////////////////
			// 	Watch if the VBLink applet is still running - if not - then close
			// 	the connection to it
			//////////////////////////////////////////////////////////////////////
			BufferedReader inputIO;
			String line;
			try {
				inputIO =
					new BufferedReader(
						new InputStreamReader(owner.clientSocket.getInputStream()));
			} catch (Exception e) {
				owner.debugPrint(this + ".run: " + e);
				return;
			}
			while (owner.clientSocket != null) {
				try {
					line = inputIO.readLine();
					if (line.equals(VBLINK_SHUTDOWN_MESSAGE)) {
						owner.debugPrint(this + ".run: received shutdown message from VBLink");
						owner.shutdownVBLink();
					}
				} catch (InterruptedIOException e) {
				} catch (Exception e) {
					// Client has killed client socket
					owner.shutdownVBLink();
				}
			}
			owner.debugPrint("VBWatchThread is done");
		}

		public void finalize() {
			owner.debugPrint(this + ".finalize: destroying");
		}

	}

	/**
	*Internal wrapper class for accepting the connection from the VBLink applet,
	*through which the URLs are forwarded.  Runs as a seperate thread so this
	*Applet doesn't hang.
	*/
	static class VBForwardThread extends Thread {
		private final VBCallMonitor owner;

		VBForwardThread(VBCallMonitor owner) {
			this.owner = owner;
		}

		public void run() {
			//////////////////////////////////////////////////////////////////////
			// 	Request the connect privilege under the Netscape VM, then
			//  accept the connection from the VBLink applet.
			//////////////////////////////////////////////////////////////////////
			if (owner.usesNetscapeVM) {
				try {
					PrivilegeManager.enablePrivilege("UniversalConnect");
				} catch (Exception e) {
					owner.debugPrint(this
						+ ".run: Exception executing 'PrivilegeManager.enablePrivilege(\"UniversalConnect\")': '"
						+ e
						+ "'");
					return;
				}
			}

			try {
				owner.clientSocket = owner.listenSocket.accept();
				owner.clientSocket.setSoTimeout(VBLINK_TIMEOUT); // so will read input
				owner.out = new PrintStream(owner.clientSocket.getOutputStream());
				owner.debugPrint(this
					+ ".run: Accepted connection with VBLink applet ...");
			} catch (IOException e) {
				owner.debugPrint(this
					+ ".run: Failed to connect with VBLink applet ...");
			}
			return;
		}

		public void finalize() {
			owner.debugPrint(this + ".finalize: destroying");
		}

	}

	/**
	*Internal wrapper class for opening the VBLink applet page for later use.
	*Runs as a seperate thread so this Applet doesn't hang.
	*/
	static class VBLinkThread extends Thread {
		private final VBCallMonitor owner;

		VBLinkThread(VBCallMonitor owner) {
			this.owner = owner;
		}

		public void run() {
			//////////////////////////////////////////////////////////////////////
			// 	Launch the VBLink applet
			//////////////////////////////////////////////////////////////////////
			URL vbLinkURL;
			try {
				vbLinkURL = new URL(owner.getCodeBase(), VBLINK_URL);
				owner.getAppletContext().showDocument(vbLinkURL, VBLINK_NAME);
				Thread.sleep(2000);
				owner.debugPrint(this + ".run: Launched VBLink applet ...");
			} catch (MalformedURLException e) {
				owner.debugPrint(this + ".run: Failed to launch VBLink applet ...");
			} catch (Exception e) {
				owner.debugPrint(this
					+ ".run: Exception launching VBLink applet ..."
					+ e);
			}
			return;
		}

		public void finalize() {
			owner.debugPrint(this + ".finalize: destroying");
		}

	}

	public void run() {
		Thread me = Thread.currentThread();
		connect();
		String line;
		int i;
		String pendingLine = null;

		while (me == readThread) { /* read response */
			try {
				if (pendingLine == null) {
					line = direct ? input.readLine() : ((PollingClient) clientConn).read();
				} else {
					line = pendingLine;
					pendingLine = null;
				}
				/* a user message appended after a chat message is handled on the next pass */
				if ((i = line.indexOf("all C ", 18)) != -1) {
					int j = -1;
					if ((j = line.lastIndexOf("U", i)) > 0) { // sendVerb = last "U" before "all C "
						pendingLine = line.substring(j, line.length());
						line = line.substring(0, j);
					}
				}

				Date now = new Date();
				debugPrint(this
					+ ".run: Read "
					+ now.toString()
					+ " : \""
					+ line
					+ "\"");
				int space = line.indexOf(" ");
				String verb = null;
				String command;
				if (space > -1) {
					verb = line.substring(0, space);
					command = line.substring(space + 1, line.length());
				} else {
					verb = line;
					command = "";
				}
				// check for verb, if not correct (try again)
				if (verb.equals(LEG_CMD)) {
					legCommand(command);
				} else if (verb.equals(USER_MSG)) {
					userMessage(command);
				} else if (verb.equals(ENDMONITOR)) {
					setStatus(
						LocalizedResource.getString("ids_VBCallMonitor_status_controlXfer"));
					if (displayDataButtons) {
						sendURLButton.setEnabled(false);
						sendURLButton.setVisible(false);
						((ChatClient) chat).disableChat();
					}
					readThread = null;
				} else if (verb.equals(INVALID_REQUEST)) {
					// CallId is invalid.  Session must have been completed.
					endCall("");
				} else {
					debugPrint(this + ".run: Invalid command: " + verb);
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (InterruptedIOException e) {
				continue;
			} catch (Exception e) {
				debugPrint(this + ".run: caught exception " + e);
				break;
			}
		}
		debugPrint(this + ".run: readThread is null; quitting");
	}

	public void finalize() {
		debugPrint(this + ".finalize: destroying");
		destroy();
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == sendURLButton) {
			sendURL();
		}
	}

	private void showDocument(String url, String params) {
		//showDocument: Uses Applet Context to load page.
		try {
			getAppletContext().showDocument(new URL(formatURL(url)), params);
		} catch (Exception e) {
			debugPrint(this + ".run: Exception: '" + e + "'");
			return;
		}
	}

	private void connect() {
		// connect using data written to server or directly to socket
		getDocumentBase();
		getCodeBase();
		String hostname = getCodeBase().getHost();
		direct = true;
		try {
			sock = new Socket(hostname, DIRECT_SERVER_PORT);
			sock.setSoTimeout(1000); // timeout after 1 sec
		} catch (UnknownHostException e) {
			debugPrint("Error - Connect type is poll\n");
			debugPrint(this + ".connect: " + e);
			direct = false;
		} catch (IOException e) {
			debugPrint("Error - Connect type is poll\n");
			debugPrint(this + ".connect: " + e);
			direct = false;
		}

		if (direct) {
			debugPrint(this + ".connect: Connect type is direct");
		} else {
			debugPrint(this + ".connect: Connect type is polling");
		}

		if (direct) {
			try {
				input =
					new BufferedReader(new InputStreamReader(sock.getInputStream()));
				output = new DataOutputStream(sock.getOutputStream());
			} catch (IOException e) {
				debugPrint(this + ".connect: " + e);
			}
		} else {
			clientConn = new PollingClient(hostname, POLLING_SERVER_PORT, true);

			// give IDVal to ipServer
			((PollingClient) clientConn).setId("0");
		}

		// register with server (for IP Address)
		if (ipAddress == null) {
			try {
				byte[] localAddress = InetAddress.getLocalHost().getAddress();
				ipAddress = "";
				for (int i = 0; i < 3; i++) { // create the 1st three elements
					ipAddress =
						ipAddress + Integer.toString(localAddress[i] & 0xff) + ".";
				}
				ipAddress =
					ipAddress + Integer.toString(localAddress[3] & 0xff);
			} catch (Exception e) {
				e.printStackTrace();
				ipAddress = "";
			}
		}
		if (direct == false) {
			sendMessage(MONITOR_REQUEST + " " + callId);
		} else {
			sendMessage(MONITOR_REQUEST + " " + callId + " " + ipAddress);
		}
		// give callId to ipServer
		if (!direct) {
			((PollingClient) clientConn).setId(callId);
		}

		if (usermsg != null) {
			if (usermsg.length() > 0) {
				sendMessage(SET_INFO + " " + URLEncoder.encode(usermsg, StandardCharsets.UTF_8));
			}
		}
	}

	/**
	*Converts string to a {@link java.awt.Color java.awt.Color}.
	*The colors used are:
	*<p><blockquote>
	*red<br>
	*blue<br>
	*yellow<br>
	*green<br>
	*white<br>
	*cyan<br>
	*magenta<br>
	*orange<br>
	*gray<br>
	*black<br></blockquote></p>
	*Any other color, or null, returns the given default.
	*/
	public java.awt.Color setColor(String c, java.awt.Color def) {
		if (c == null)
			return def;
		if (c.equals("red")) {
			return Color.red;
		} else if (c.equals("blue")) {
			return Color.blue;
		} else if (c.equals("yellow")) {
			return Color.yellow;
		} else if (c.equals("green")) {
			return Color.green;
		} else if (c.equals("white")) {
			return Color.white;
		} else if (c.equals("cyan")) {
			return Color.cyan;
		} else if (c.equals("magenta")) {
			return Color.magenta;
		} else if (c.equals("orange")) {
			return Color.orange;
		} else if (c.equals("gray")) {
			return Color.lightGray;
		} else if (c.equals("black")) {
			return Color.black;
		} else {
			return def;
		}
	}

	/**
	*Prints out the debug information String <code>s</code> to standard output.
	*  This is the default means of outputing debug information to the console
	*@param str The information to output.
	*/
	public void debugPrint(String str) {
		System.out.println(str);
	}
} // end class
