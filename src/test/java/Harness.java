import static org.junit.Assert.fail;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the applets as the program joins them: the server stand-in serves the pages on port 4000,
 * the browser stand-in starts the applets, and a Call plays the call centre on port 4200.
 * What the program prints is kept, for await.
 */
class Harness
{
    private static final StringBuffer printed = new StringBuffer();
    private static SessionManager server;
    /** What monitors sent by polling, each line after its key. */
    static final BlockingQueue<String> polled = new LinkedBlockingQueue<>();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b)
            {
                console.write(b);
                printed.append((char) b);
            }
        }, true));
    }

    /** The server stand-in, serving the pages; the tests play the call centre themselves. */
    static synchronized SessionManager server() throws IOException
    {
        if (server == null) {
            server = new SessionManager(new File("src/main/webapp")) {
                void received(String key, String line)
                {
                    polled.add(key + " " + line);
                }
            };
            server.start(false);
        }
        return server;
    }

    /** Waits until the program has printed text since the call began. */
    static void await(String text) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 20000; printed.indexOf(text) < 0; Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("not printed: " + text);
    }

    /** Waits until the chat area shows text. */
    static void await(TextArea chat, String text) throws InterruptedException
    {
        for (int i = 0; i < 200 && !chat.getText().contains(text); i++)
            Thread.sleep(50);
    }

    static int count(String text)
    {
        return printed.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** The components of a type in a container, in their order. */
    static <T> List<T> all(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(all((Container) component, type));
        }
        return found;
    }

    /** What the user's Enter in a field, or click on a button, gives the component. */
    static void press(Component component)
    {
        component.dispatchEvent(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, ""));
    }

    /** The monitor's URL field (0) or chat field (1). */
    static TextField field(Applet monitor, int index)
    {
        return all(monitor, TextField.class).get(index);
    }

    /** The monitor's Send URL button (0) or chat Send button (1). */
    static Button button(Applet monitor, int index)
    {
        return all(monitor, Button.class).get(index);
    }

    /** The caller's page opened in a browser stand-in. */
    static Browser open(Browser browser) throws IOException
    {
        server();
        printed.setLength(0);
        browser.showDocument(new URL("http://localhost:4000/caller.html"), "_top");
        return browser;
    }

    static Browser open(String vm) throws IOException
    {
        return open(new Browser(vm));
    }

    /** A class's main started in a JVM of its own on the tests' class path, with the options before it. */
    static Process java(String... args) throws IOException
    {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--limit-modules", "java.se", "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A caller's page open in the browser stand-in, its monitor connected to this call centre. */
    static class Call implements AutoCloseable
    {
        final ServerSocket port = new ServerSocket(4200);
        final Browser browser;
        final Socket monitor;
        final BufferedReader in;
        final PrintStream out;

        Call(String vm) throws IOException
        {
            this(new Browser(vm));
        }

        Call(Browser browser) throws IOException
        {
            port.setSoTimeout(20000);
            this.browser = open(browser);
            monitor = port.accept();
            monitor.setSoTimeout(20000);
            in = new BufferedReader(new InputStreamReader(monitor.getInputStream()));
            out = new PrintStream(monitor.getOutputStream(), true);
        }

        String read() throws IOException
        {
            return in.readLine();
        }

        void send(String... lines)
        {
            for (String line : lines)
                out.println(line);
        }

        VBCallMonitor applet()
        {
            return (VBCallMonitor) browser.windows.get(0).applets.get(0);
        }

        /** Registration read, the caller's and the agent's legs connected. */
        Call connected() throws Exception
        {
            read();
            read();
            send("L 99 C N x x x Ann", "L 1234 C N x x x NONE");
            await(".callInProgress: connected");
            return this;
        }

        /** Closes the windows, then waits for the monitor to free VBLink's port and for VBLink to end. */
        public void close() throws Exception
        {
            for (Browser.Page window : new ArrayList<>(browser.windows))
                browser.close(window);
            port.close();
            monitor.close();
            for (int i = 0; i < 100; i++) {
                try (ServerSocket free = new ServerSocket(3369)) {
                    break;
                } catch (IOException busy) {
                    Thread.sleep(100);
                }
            }
            if (count("VBLink <- ") > 0)
                Thread.sleep(2500);
        }
    }
}
