import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownServiceException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.StringTokenizer;

/**
   Polling client
 **/
public class PollingClient extends ClientConnection
{
    /**
     * "No data" marker. Callers test with indexOf, so any reply containing this text counts as
     * empty and is dropped.
     */
    public static final String NODATA = "NO_MESSAGE";

    private String host;
    private String port;
    private String id;
    /**
     * Replies not yet returned by read().
     */
    private String recievedData = new String();
    /**
     * Seconds between polls in read(); default 3.
     */
    private int delaySeconds = 3;
    private boolean debug;
    /**
     * Set by stop(). The polling loop in read() ends after its current sleep.
     */
    private volatile boolean stopPolling = false;

    public PollingClient(String newHost, String newPort, boolean debug)
    {
        host = newHost;
        port = newPort;
        this.debug = debug;
        p("\n>PollingClient(String #newHost# '" + newHost + "', String #newPort# '" + newPort + "'): " + this);
    }

    public void setDelay(int delaySeconds)
    {
        this.delaySeconds = delaySeconds;
    }

    public int getDelay()
    {
        return this.delaySeconds;
    }

    public void p(String msg)
    {
        if (debug)
        {
            System.out.println(msg);
            System.out.flush();
        }
    }

    public void stop()
    {
        System.out.println(this + ".stop()");
        stopPolling = true;
    }

    int proxy_port = 0;
    String proxy_server;
    boolean firewall = false;

    public void setFirewall(boolean f, String server, String port)
    {
        System.out.println("PollingClient.setFirewall(boolean #f# " + f + ", String #server# " + server + ", String #port# " + port + ")");

        if (f)
        {
            firewall = true;
            proxy_server = server;

            try
            {
                // If port is not a number, proxy_port keeps its previous value, 0 at first.
                proxy_port = Integer.valueOf(port);
            }
            catch (NumberFormatException e)
            {
                System.out.println("PollingClient.setFirewall: wrong port format; server: '" + server + "' port: '" + port + "' Exception: " + e);
            }
        }
        else
            firewall = false;
    }


    /**
     * With the firewall set, the whole URL becomes the file part of an http URL to the proxy host
     * and port. A malformed URL gives null.
     */
    public URL open_url(String hrefStr)
    {
        try
        {
            if (firewall)
                return new URL("http",proxy_server,proxy_port,hrefStr);
            else
                return new URL(hrefStr);
        }
        catch (MalformedURLException e)
        {
            System.out.println("PollingClient.open_url: '" + hrefStr + "' is a bad URL. Exception: " + e);
            return null;
        }
    }



    public String getId()
    {
        return id;
    }

    public void setId(String newid)
    {
        id = newid;
    }

    // ----------------------------------------------------
    // Read a message from the network
    // If the message contains data, append it to the buffer
    // Return the buffer length
    // ----------------------------------------------------
    public synchronized int available()
    {
        // read a message from the servlet
        String str = sendMessage("");

        // Replies containing NODATA are discarded, not buffered.
        if (str.indexOf(NODATA) == -1)
        {
            recievedData = recievedData + str;
        }

        // The length of the buffered data is returned
        // In this case, the length is the number of characters
        return recievedData.length();
    }

    // ----------------------------------------------------
    // Send an HTTP GET message to the servlet
    // ----------------------------------------------------
    private String sendMessage(String msg)
    {
        // Uses the id from setId; a null id goes into the URL as "key=null".
        return sendMessage(msg, id);
    }

    /**
     * Synchronized, so polls from read() and sends from write() run one request at a time.
     */
    private synchronized String sendMessage(String msg, String id)
    {

        String str = "";

        // Construct the url portion of the HTTP request
        String url_string = "http://" + host + ":" + port + "/POLL?key=" + id;

        // Append the msg-parameter
        if (msg.length() > 0)
        {
            // The message is URL-encoded as UTF-8 before it is added to the query.
            url_string = url_string + "&msg=" + URLEncoder.encode(msg, StandardCharsets.UTF_8);
        }

        try
        {

            URL url = open_url(url_string);

            p(this + ".sendMessage: " + url);

            // //////////////////////////////////////////////////
            // Open a connection to the servlet engine
            // //////////////////////////////////////////////////

            URLConnection con;

            try
            {
                con = url.openConnection();
            }
            catch (IOException e)
            {
                p(this + ".sendMessage: openCOnnection IOException '" + e.getLocalizedMessage() + "'");
                return PollingClient.NODATA;
            }

            // Don't cache this connection
            con.setUseCaches(false);

            // ////////////////////////////////////////
            // Read the servlet's response
            // ////////////////////////////////////////
            InputStream in;

            try
            {
                in = con.getInputStream();
            }
            // URL connection is not allowed to read from
            catch (UnknownServiceException e)
            {
                p(this + ".sendMessage: getInputStream UnknownServiceException '" + e.getLocalizedMessage() + "'");
                e.printStackTrace();
                return PollingClient.NODATA;
            }
            catch (IOException e)
            {
                p(this + ".sendMessage: getInputStream IOException '" + e.getLocalizedMessage() + "'");
                e.printStackTrace();
                return PollingClient.NODATA;
            }

            BufferedInputStream bin = new BufferedInputStream(in);
            BufferedReader inPut = new BufferedReader(new InputStreamReader(bin));

            try
            {
                // Reads the reply to its end, however it arrives. Lines are joined with no
                // separator.
                String line;
                while ((line = inPut.readLine()) != null)
                {
                    str = str + line;
                    p(this + ".sendMessage: read = '" + str + "'");
                }
            }
            catch (IOException e)
            {
                p(this + ".sendMessage: Continuing DataInputStream.available/readLine IOException '" + e.getLocalizedMessage() + "'");
                e.printStackTrace();
            }
            // Nothing read yet: sleep 100 ms and try once more
            if (str.equals(""))
            {
                p(this + ".sendMessage: *** BLANK LINE ***");
                // One retry after 100 ms; the reply was read to its end, so it finds nothing more.
                Thread.sleep(100);
                try
                {
                    if (inPut.ready())
                    {
                        str = str + inPut.readLine();
                        p(this + ".sendMessage: read = '" + str + "'");
                    }
                    else
                    {
                        p(this + ".sendMessage: read = '' (empty)");
                    }
                }
                catch (IOException e)
                {
                    p(this + ".sendMessage: Continuing DataInputStream.available/readLine IOException '" + e.getLocalizedMessage() + "'");
                    e.printStackTrace();
                }
            }

            // ///////////////////////////////////////////////////////////
            // The value returned from the servlet is surrounded by
            // HTML - tags. Thus it is necessary to strip the value
            // from all other characters
            // ///////////////////////////////////////////////////////////

            // Get the message and strip the HTML
            if (str.length() > 39)
            {
                // Strips fixed-width wrapping, 25 characters in front and 14 behind. A
                // 45-character reply keeps characters 25 to 30; replies of 39 or fewer characters
                // are kept whole.
                str = str.substring(25, str.length() - 14);
            }

            p(this + ".sendMessage: parsed return value '" + str + "'");

            // Close all streams
            inPut.close();
            bin.close();
            in.close();
        }
        catch (Exception e)
        {
            // Any other exception ends here. The method then returns what was read so far, or
            // NODATA.
            System.out.println("PollingClient.sendMessage: Misc Exception: '" + e.getMessage() + "'");
            e.printStackTrace();
        }

        // Return the value; if no message is available
        // return NODATA
        if (str.equals(""))
        {
            // An empty reply becomes NODATA, so callers only ever test for the marker.
            return PollingClient.NODATA;
        }
        return str;
    }

    // ----------------------------------------------------
    // Send the user-action message
    // ----------------------------------------------------
    public synchronized void write(String msg)
    {
        // The reply to a send can carry queued messages; they are buffered for read().
        String str = sendMessage(msg);

        if (str.indexOf(NODATA) == -1)
        {
            recievedData = recievedData + str;
        }
    }

    public synchronized void write(String msg, String id)
    {
        String str = sendMessage(msg, id);
        if (str.indexOf(NODATA) == -1)
        {
            recievedData = recievedData + str;
        }
    }

    // ----------------------------------------------------
    // Return the buffered data, or poll the server
    // until data arrives
    // ----------------------------------------------------
    public String read()
    {

        String str = "";

        // ----------------------------------------
        // If the buffer is empty, poll the server;
        // otherwise return and clear the buffer
        // ----------------------------------------
        if (recievedData.length() < 1)
        {
            try
            {

                // A blank message is used to indicate a
                // delay between sending data to the servlet
                p(this + ".read: About to do empty send message");
                // One poll is made before any sleep, so data already queued returns without delay.
                str = sendMessage("");
                boolean wait = str.indexOf(NODATA)>-1;

                // ////////////////////////////////////////////////
                // Keep polling the server until another message
                // is available on the output - queue
                // ////////////////////////////////////////////////
                while (wait)
                {
                    Date date = new Date();
                    StringTokenizer st = new StringTokenizer(date.toString());
                    // Drops the weekday token from Date.toString(); the next three tokens are
                    // month, day and time.
                    st.nextToken();

                    // Month, day and time components of the date string
                    String timeStr = st.nextToken() + " " + st.nextToken() + " " + st.nextToken();

                    p(this + ".read: " + timeStr + " -> returnstr is " + str + " - sleeping now..." );

                    // Wait the polling delay
                    Thread.sleep(1000 * delaySeconds);

                    if (!stopPolling)
                    {
                        // Attempt to retrieve data from the server
                        str = sendMessage("");
                        // The stop flag is checked again after the request, so a stop during the
                        // request also ends the loop.
                        wait = (str.indexOf(NODATA)>-1) && !stopPolling;
                    }
                    else
                    {
                        wait = false;
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println("PollingClient.read: In read exception");
                // An interrupted sleep or any other exception returns "".
                str = "";
                e.printStackTrace();
            }
        }
        else
        {
            synchronized (this)
            {
                // Returns the whole buffer and empties it.
                str = recievedData;
                recievedData = new String();
            }
        }
        // If stop() ended the loop, this can still be NODATA.
        return str;
    }

    public void destroy()
    {
        System.out.println("<" + this + ".destroy");
    }

    protected void finalize() throws Throwable
    {
        System.out.println("<" + this + ".finalize");
        super.finalize();
    }
}
