/*
 * Connects to a service on the local host and turns each line it sends into a browser navigation.
 * init works out the browser VM from the applet context's class name and picks a matching
 * navigator. It then starts a worker thread that runs run, which reads lines from the socket. Each
 * line carries a URL and two frame names; the worker either hands them to the navigator or calls
 * AppletContext.showDocument. A one-character "S" message in either direction ends the exchange.
 * The browser side triggers it by calling shutdown.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

/**
 * VBLINK is an applet that reads URLs from a local socket.
 *<P>
 * Once it receives a URL, it displays it in a frame.
 *<P>
 * It supports three VMs: Microsoft's, Netscape's, and Sun's.
 * (Microsoft's and Netscape's require non-generic code.)
 *<P>
 * 
 *<P>
 * @see Version
 * @see VBMicrosoftVMNavigator
 * <P>
 */
public class VBLink extends Applet implements Runnable 
{
  /**
   * Fixed TCP port on the local host that run connects to.
   */
  public final static int VBLINK_PORT     = 3369;
  /**
   * Read timeout in milliseconds; readLine gives up after this long, so the loop rechecks
   * browserClosed about once a second.
   */
  static private final int VBLINK_TIMEOUT = 1000;
  //
  // this code signals shutdown in both directions over the socket
  //
  static private final String VBLINK_SHUTDOWN_MESSAGE = "S";
  /**
   * Frame name used when both received names are equal and contain this text.
   */
  static private final String VB_WINDOW_NAME = "VB_OUTPUT";
  /**
   * Set by determineVM; run reads only usesNetscapeVM, to decide whether to request the connect
   * privilege before opening the socket.
   */
  private boolean usesMicrosoftVM = false;
  private boolean usesNetscapeVM = false;
  private boolean usesOtherVM = false;
  /**
   * Time the previous message was handled, used by run to space out navigations that arrive too
   * close together.
   */
  private Date lastTime = new Date();
  private Thread thread = null;
  /**
   * Volatile because shutdown writes it on the browser's calling thread while the worker thread
   * reads it in run.
   */
  private volatile boolean browserClosed = false;
  /**
   * Stays null unless a vendor navigator was loaded, in which case run falls back to showDocument.
   */
  private VBAbstractVMNavigator navigator = null;
    

  ////////////////////  Initialization ///////////////////////////////////////////

  synchronized public void init() 
  {
    System.out.println("Hello world!");
    // Must finish before the thread starts, because run reads usesNetscapeVM and navigator.
    determineVM();
    // start new thread
    thread = new Thread(this);
    thread.start();

  }

  /**
   * Picks the VM from the AppletContext class name prefix. Navigators are loaded by name through
   * Class.forName, so a vendor class is resolved only on the branch that needs it.
   */
  private void determineVM() 
  {
    try {
      String contextName = getAppletContext().toString();
      if (contextName.startsWith("com.ms.applet")){
        usesMicrosoftVM = true;
        navigator = 
            (VBAbstractVMNavigator)Class.forName("VBMicrosoftVMNavigator").newInstance();
        System.out.println(contextName + 
                           ": init: Browser is Internet Explorer using MS VM.");

  		} else if (contextName.startsWith("netscape.applet.")){
        usesNetscapeVM = true;
        navigator = 
            (VBAbstractVMNavigator)Class.forName("VBNetscapeVMNavigator").newInstance();
        System.out.println(contextName + 
                           ": init: Browser is Netscape using Netscape VM.");

      } else {
        usesOtherVM = true;
        System.out.println(this + 
                           ": init: Browser is (probably) using Sun's VM.");
        
  		}

    } catch (Exception e) {
      // Any failure, such as a navigator class that cannot load, leaves navigator null, so run
      // uses showDocument.
      usesOtherVM = true;
      System.out.println(this + 
                         ": init: Browser is (probably) using Sun's VM.");
    }

  }

  /**
   * Empty: the worker thread's life is governed by shutdown and the socket messages, not by start
   * and stop.
   */
  synchronized public void start() 
  {
  }

  synchronized public void stop() 
  {
  }

  // called to signal that the applet window was opened
  //
  public void hello() 
  {
    System.out.println(this + 
                       "hello: Applet window was opened!");
  }

  //
  // called to signal that the applet window was closed
  //
  public void shutdown() 
  {
    System.out.println(this + 
                       "shutdown: Applet window was closed!");
    browserClosed = true;
  }


  public void run()
  {
    Socket s = null;
    BufferedReader dis = null;
    PrintStream ps = null;
    // Under the Netscape VM the socket needs the UniversalConnect privilege; if it is refused, the
    // thread ends without connecting.
    if(usesNetscapeVM)
    {
      try {
        PrivilegeManager.enablePrivilege("UniversalConnect");
      }
      catch(Exception e)
      {
        System.out.println(this + 
                           ".setHref: Exception executing 'PrivilegeManager.enablePrivilege(\"UniversalConnect\")': '" + e + "'");
        return;
      }
      
    }
    try
    {
      System.out.println(this + 
                         ".run: Local address is: " + InetAddress.getLocalHost());
      s = new Socket(InetAddress.getLocalHost(), VBLINK_PORT);
      // With the timeout set, readLine throws InterruptedIOException whenever no data arrives for
      // a second, which the inner catch handles.
      s.setSoTimeout(VBLINK_TIMEOUT);
      dis = new BufferedReader(new InputStreamReader(s.getInputStream()));
      System.out.println(this + 
                         ".run: Waiting to read...");
      do {
        String message = null;
        try
        {
          message = dis.readLine();
        }
        catch(InterruptedIOException e)
        {
          // On a timeout after shutdown, the applet sends "S" to the peer, waits two seconds and
          // closes. Otherwise continue goes back to the always-true loop test and reads again.
          if(browserClosed)
          {
            ps = new PrintStream(s.getOutputStream());
            ps.println(VBLINK_SHUTDOWN_MESSAGE);
            Thread.sleep(2000);
            s.close();
            
            break;
          }
          continue;
        }

        // A null line means the peer closed its end of the stream.
        if(message == null)
        {
          System.out.println(this + 
                             ".run: NULL found!!!!");
          s.close();
          break;
        }
        if(message.equals(VBLINK_SHUTDOWN_MESSAGE))
        {
          System.out.println(this + 
                             ".run: Shutdown");
          Thread.sleep(2000);
          s.close();
          
          break;
        }
        
        System.out.println(this + 
                           ".run: Read: " + message);

        StringTokenizer st = new StringTokenizer(message,"^^");
        String url = "";
        String frameName = "";
        String alternateFrameName = "";
        if(st.hasMoreTokens())
        {
          url = st.nextToken();
        }
        if(st.hasMoreTokens())
        {
          frameName = st.nextToken();        
        }
        if(st.hasMoreTokens())
        {
          alternateFrameName = st.nextToken();
        }

        // A message arriving within 26 ms of the previous one waits one second first. For example,
        // last at 1000 and now at 1010 gives 1026 > 1010, so it sleeps. lastTime takes the
        // pre-sleep time.
        try {
          Date currentTime = new Date();
          if (lastTime.getTime() + 26 > currentTime.getTime()) {
            Thread.sleep(1000);
            System.out.println(this + 
                               ".setHref: Waiting");
          }
          lastTime = currentTime;
        } catch (Exception e) {
          System.out.println(this + 
                             ".wait: Exception: '" + e + "'");
        }
        // determine the frame name to show to the user.
        // We use the VB output window if both names match and contain its name
        //
        String realFrameName =  frameName;
        // Equal names: "x_VB_OUTPUT_1" with "x_VB_OUTPUT_1" becomes "VB_OUTPUT", while "main" with
        // "main" stays "main". Different names: the alternate always wins, so "main" with "side"
        // gives "side".
        if(0 == frameName.compareTo(alternateFrameName))
        {
          if(frameName.indexOf(VB_WINDOW_NAME) >= 0)
          {
            realFrameName =  VB_WINDOW_NAME;
          }
          else
          {
            realFrameName =  frameName;
          }
        }
        else
        {
          realFrameName =  alternateFrameName;
        }
        if(null != navigator)
        {
          navigator.setHref(this, url, realFrameName);
        }
        else
        {
          showDocument(url, realFrameName);
        }
        System.out.println(this + 
                           ".run: Waiting to read...");
      } while(true);

      System.out.println(this + 
                         ".run: Ending 'run' loop.");

    }
    catch(ConnectException e)
    {
      System.out.println(this +
                         ".run: ConnectException: '" + e + "'");
      e.printStackTrace(System.out);
    }
    catch(Exception e)
    {
      System.out.println(this +
                         ".run: Exception: '" + e + "'");
      e.printStackTrace(System.out);
    }
    finally {
      System.out.println(this +
                         ".run: Cleaning up.");
      try {
        if (s != null) s.close();
      } catch (Exception e) {
      }
      dis = null;
      ps = null;
      thread = null;
    }
  }  

  /**
   * Malformed or null URLs are logged and swallowed, so the read loop continues. Any other
   * exception propagates to run's catch and ends the connection.
   */
  private void
  showDocument(String url, String frame_name) 
    throws Exception 
  {
    try {
      getAppletContext().showDocument (new URL(url), frame_name);
          
    } catch (MalformedURLException ex) {
      System.out.println(this +
                         ".run: MalformedURLException: '" + ex + "'");
    }
    catch (NullPointerException ex) {
      System.out.println(this +
                         ".run: NullPointerException: '" + ex + "'");
    }

  }

}
