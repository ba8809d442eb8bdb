/*
 * Loads pages into named windows and frames, builds the frames and applets it finds in each page's
 * tags, and runs each applet's init and start on a daemon thread; its Host answers the applets'
 * stub and context calls.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ms.applet.BrowserAppletFrame;
import com.ms.com.IServiceProvider;
import com.ms.com.Variant;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Stand-in for a web browser with the Java plug-in, the applets' host, which can't be had here.
 * <pre>java --limit-modules java.se -cp target/classes Browser [--vm ms|netscape] &lt;page URL&gt;</pre>
 * It shows pages and their frames, runs their applets from its own class path and does the host's
 * part for them. With --vm it stands in for Internet Explorer's or Netscape's Java VM instead of
 * Sun's plug-in. It fetches pages only from the host that served the first page; any other URL is
 * only shown as its frame's location.
 */
public class Browser
{
    private static final Pattern TAG = Pattern.compile("<(/?\\w+)([^>]*)>");
    private static final Pattern ATTRIBUTE =
        Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final String vm;
    final List<Page> windows = new ArrayList<>();
    private URL home;

    public static void main(String[] args) throws MalformedURLException
    {
        new Browser(args[0].equals("--vm") ? args[1] : "sun").showDocument(new URL(args[args.length - 1]), "_top");
    }

    Browser(String vm)
    {
        this.vm = vm;
        JSObject.windows = applet -> {
            for (Page page : pages(windows))
                if (page.applets.contains(applet))
                    return page;
            return null;
        };
    }

    /** Loads url into the frame or window named target, or into a new window of that name. */
    synchronized void showDocument(URL url, String target)
    {
        for (Page page : pages(windows))
            if (page.name.equals(target)) {
                load(page, url);
                return;
            }
        Frame window = new Frame(target);
        Page page = new Page(target, null, window);
        window.add(page.panel, BorderLayout.CENTER);
        window.add(page.status, BorderLayout.SOUTH);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event)
            {
                close(page);
            }
        });
        window.setBounds(660 * windows.size(), 0, 640, 480);
        window.setVisible(true);
        windows.add(page);
        load(page, url);
    }

    /** Closes a window: its applets are stopped and destroyed. */
    synchronized void close(Page page)
    {
        unload(page);
        page.window.dispose();
        windows.remove(page);
    }

    /** The windows and, after each, all the frames in it. */
    synchronized List<Page> pages(List<Page> from)
    {
        List<Page> all = new ArrayList<>();
        for (Page page : from) {
            all.add(page);
            all.addAll(pages(page.frames));
        }
        return all;
    }

    /** Stops and destroys the applets of a page and its frames, each on a thread of its own as the plug-in does. */
    private void unload(Page page)
    {
        for (Page frame : page.frames)
            unload(frame);
        for (Applet applet : page.applets)
            new Thread(() -> {
                applet.stop();
                applet.destroy();
            }).start();
        page.frames.clear();
        page.applets.clear();
    }

    private synchronized void load(Page page, URL url)
    {
        System.out.println(page.name + " <- " + url);
        unload(page);
        page.url = url;
        page.panel.removeAll();
        page.panel.add(new Label(url.toString()), BorderLayout.NORTH);
        if (home == null)
            home = url;
        Panel content = new Panel(new GridLayout(0, 1));
        page.panel.add(content, BorderLayout.CENTER);
        try {
            if (!origin(url).equals(origin(home)))
                return;
            String html;
            try (InputStream in = url.openStream()) {
                html = new String(in.readAllBytes());
            }
            Map<String, String> params = null;
            Matcher tag = TAG.matcher(html);
            while (tag.find()) {
                String kind = tag.group(1).toLowerCase();
                Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Matcher a = ATTRIBUTE.matcher(tag.group(2)); a.find(); )
                    attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4));
                if (kind.equals("frameset") && page.frames.isEmpty() && attributes.containsKey("cols")) {
                    content.setLayout(new GridLayout(1, 0));
                } else if (kind.equals("frame")) {
                    Page frame = new Page(attributes.getOrDefault("name", ""), page, page.window);
                    page.frames.add(frame);
                    content.add(frame.panel);
                    load(frame, new URL(url, attributes.get("src")));
                } else if (kind.equals("applet")) {
                    params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    Applet applet = (Applet) Class.forName(attributes.get("code").replaceFirst("\\.class$", ""))
                        .getDeclaredConstructor().newInstance();
                    Host host = new Host(page, new URL(url, attributes.getOrDefault("codebase", ".").replaceFirst("/?$", "/")), params);
                    applet.setStub(host);
                    applet.setName(attributes.get("name"));
                    page.applets.add(applet);
                    if (vm.equals("ms")) {
                        BrowserAppletFrame holder = new BrowserAppletFrame(host);
                        holder.add(applet);
                        content.add(holder);
                    } else {
                        content.add(applet);
                    }
                } else if (kind.equals("param") && params != null) {
                    params.put(attributes.get("name"), attributes.get("value"));
                } else if (kind.equals("/applet")) {
                    params = null;
                }
            }
            if (page.frames.isEmpty() && page.applets.isEmpty())
                content.add(new Label(html.replaceAll("(?s)<(script|title).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()));
        } catch (Exception e) {
            content.add(new Label(e.toString()));
        } finally {
            page.window.validate();
        }
        for (Applet applet : page.applets) {
            Thread thread = new Thread(() -> {
                applet.init();
                applet.start();
                page.window.validate();
            });
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static String origin(URL url)
    {
        return url.getProtocol() + "://" + url.getAuthority();
    }

    /** A window or a frame in one, and JavaScript's window object for the page it shows. */
    class Page extends JSObject
    {
        final String name;
        final Page parent;
        final Frame window;
        final Panel panel = new Panel(new BorderLayout());
        final Label status = new Label();
        final List<Page> frames = new ArrayList<>();
        final List<Applet> applets = new ArrayList<>();
        URL url;

        Page(String name, Page parent, Frame window)
        {
            this.name = name;
            this.parent = parent;
            this.window = window;
        }

        Page top()
        {
            return parent == null ? this : parent.top();
        }

        /**
         * Runs a call such as openUrl() or self.close(), printing it, or answers a path such as
         * parent.frames[1][0].location.href, .name or .length from the frames of the loaded pages.
         */
        public Object eval(String script)
        {
            String call = script.trim().replaceFirst(";$", "");
            if (call.endsWith(")")) {
                if (call.equals("self.close()"))
                    close(top());
                System.out.println(name + " script: " + call);
                return null;
            }
            Page page = this;
            for (Matcher m = Pattern.compile("\\[(\\d+)\\]|\\w+").matcher(call); m.find(); ) {
                if (m.group(1) != null)
                    page = page.frames.get(Integer.parseInt(m.group(1)));
                else if (m.group().equals("parent"))
                    page = page.parent == null ? page : page.parent;
                else if (m.group().equals("length"))
                    return page.frames.size();
                else if (m.group().equals("name"))
                    return page.name;
                else if (m.group().equals("href"))
                    return page.url.toString();
                else if (!m.group().matches("self|window|frames|location"))
                    throw new JSException();
            }
            return page;
        }

        /** Setting location loads that URL into this frame. */
        public void setMember(String member, Object value)
        {
            try {
                if (!member.equals("location"))
                    throw new JSException();
                load(this, new URL(url, value.toString()));
            } catch (MalformedURLException e) {
                throw new JSException();
            }
        }
    }

    /**
     * What the plug-in gives an applet: its stub and context, and under Internet Explorer's VM the
     * client site whose IWebBrowser2 navigates.
     */
    class Host implements AppletStub, AppletContext, IServiceProvider,
        com.ms.wfc.html.om.shdocvw.IWebBrowser2, com.ms.ie.IWebBrowser2
    {
        private final Page page;
        private final URL document;
        private final URL codeBase;
        private final Map<String, String> params;
        private final AppletContext context;

        Host(Page page, URL codeBase, Map<String, String> params)
        {
            this.page = page;
            this.document = page.url;
            this.codeBase = codeBase;
            this.params = params;
            context = vm.equals("ms") ? new com.ms.applet.BrowserContext(this)
                : vm.equals("netscape") ? new netscape.applet.BrowserContext(this) : this;
        }

        public boolean isActive()
        {
            // Always true here, even before start and after stop; a plug-in's stub reports an
            // applet active only between start and stop.
            return true;
        }

        public URL getDocumentBase()
        {
            return document;
        }

        public URL getCodeBase()
        {
            return codeBase;
        }

        public String getParameter(String name)
        {
            return params.get(name);
        }

        public AppletContext getAppletContext()
        {
            return context;
        }

        public void appletResize(int width, int height)
        {
        }

        public Applet getApplet(String name)
        {
            for (Applet applet : Collections.list(getApplets()))
                if (name.equals(applet.getName()))
                    return applet;
            return null;
        }

        public Enumeration<Applet> getApplets()
        {
            List<Applet> all = new ArrayList<>();
            for (Page each : pages(windows))
                all.addAll(each.applets);
            return Collections.enumeration(all);
        }

        /**
         * Ignored here, where a browser would replace the page shown with this URL.
         */
        public void showDocument(URL url)
        {
        }

        public void showDocument(URL url, String target)
        {
            Browser.this.showDocument(url, target);
        }

        /** Shows the text in the window's status line and prints it. */
        public void showStatus(String status)
        {
            page.top().status.setText(status);
            System.out.println(page.top().name + " status: " + status);
        }

        public AudioClip getAudioClip(URL url)
        {
            // Audio clips, and images below, give null here, where a browser's context returns an
            // object for the URL.
            return null;
        }

        public Image getImage(URL url)
        {
            return null;
        }

        public void setStream(String key, InputStream stream)
        {
        }

        public InputStream getStream(String key)
        {
            return null;
        }

        public Iterator<String> getStreamKeys()
        {
            // Gives null here rather than an Iterator over stored keys; setStream and getStream
            // keep nothing either.
            return null;
        }

        public void QueryService(String service, String iid, Object[] result)
        {
            result[0] = this;
        }

        public void Navigate2(Variant url, Variant flags, Variant frame, Variant postData, Variant headers)
        {
            try {
                showDocument(new URL(url.toString()), frame.toString());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
