import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stand-in for the call centre's server, which can't be had here.
 * <pre>java --limit-modules java.se -cp target/classes SessionManager &lt;web folder&gt;</pre>
 * It serves the web folder over HTTP on port 4000 and takes the monitor's line connection on port
 * 4200. Every line a monitor sends is printed, and every line typed on standard input goes to the
 * connected monitor: the person at the console plays the call centre.
 */
public class SessionManager
{
    private final File web;
    private PrintStream monitor;

    public static void main(String[] args) throws IOException
    {
        SessionManager server = new SessionManager(new File(args[args.length - 1]));
        server.start(true);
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

    /** Sends a line to the monitor. */
    synchronized void send(String line)
    {
        if (monitor != null)
            monitor.println(line);
    }

    /** A line the monitor sent. */
    void received(String line)
    {
        System.out.println("monitor: " + line);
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
            received(line);
    }

    private void answer(Socket socket) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String target = in.readLine().split(" ")[1];
        for (String header; (header = in.readLine()) != null && !header.isEmpty(); )
            ;
        File file = new File(web, target.replaceFirst("\\?.*", ""));
        String status = file.isFile() ? "200 OK" : "404 Not Found";
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : status.getBytes();
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(body);
    }
}
