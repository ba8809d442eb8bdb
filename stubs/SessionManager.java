import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the call centre's server, which can't be had here.
 * <pre>java --limit-modules java.se -cp target/classes SessionManager [--poll] &lt;web folder&gt;</pre>
 * It serves the web folder over HTTP on port 4000 and takes the monitor's line connection on port
 * 4200; with --poll it leaves 4200 closed, so that the monitor polls GET /POLL on port 4000, also
 * through a proxy. Every line a monitor sends is printed, and every line typed on standard input
 * goes to the monitor: the person at the console plays the call centre.
 */
public class SessionManager
{
    private static final Pattern POLL = Pattern.compile("/POLL\\?key=([^&]*)(?:&msg=(.*))?");

    private final File web;
    private PrintStream monitor;
    /** Lines for a polling monitor, one to each poll. */
    private final Queue<String> waiting = new ConcurrentLinkedQueue<>();

    public static void main(String[] args) throws IOException
    {
        SessionManager server = new SessionManager(new File(args[args.length - 1]));
        server.start(!args[0].equals("--poll"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; )
            server.send(line);
    }

    SessionManager(File web)
    {
        this.web = web;
    }

    void start(boolean direct) throws IOException
    {
        serve(new ServerSocket(4000), true);
        if (direct)
            serve(new ServerSocket(4200), false);
    }

    /** Sends a line to the connected monitor, or keeps it for the next poll. */
    synchronized void send(String line)
    {
        if (monitor != null)
            monitor.println(line);
        else
            waiting.add(line);
    }

    /** A line the monitor sent, by polling under a key or else directly. */
    void received(String key, String line)
    {
        System.out.println("monitor" + (key != null ? " (key " + key + "): " : ": ") + line);
    }

    /** Takes each connection to the port on a thread of its own. */
    private void serve(ServerSocket port, boolean http)
    {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = port.accept();
                    new Thread(() -> {
                        try (socket) {
                            if (http)
                                answer(socket);
                            else
                                talk(socket);
                        } catch (IOException e) {
                            System.out.println(e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private void talk(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        synchronized (this) {
            monitor = new PrintStream(socket.getOutputStream(), true);
        }
        for (String line; (line = in.readLine()) != null; )
            received(null, line);
    }

    private void answer(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // A proxy is asked for the whole URL.
        String target = in.readLine().split(" ")[1].replaceFirst("^\\w+://[^/]*", "");
        for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
            ;
        Matcher poll = POLL.matcher(target);
        File file = new File(web, target.replaceFirst("\\?.*", ""));
        byte[] body = poll.matches() ? poll(poll.group(1), poll.group(2)) : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        String status = body != null ? "200 OK" : "404 Not Found";
        if (body == null)
            body = status.getBytes();
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(body);
    }

    /** Prints the message a polling monitor sent, and answers with a waiting line wrapped as PollingClient expects. */
    private byte[] poll(String key, String message)
    {
        if (message != null)
            received(key, URLDecoder.decode(message));
        String line = waiting.poll();
        return ("<HTML><HEAD></HEAD><BODY>" + (line == null ? PollingClient.NODATA : line) + "</BODY></HTML>").getBytes();
    }
}
