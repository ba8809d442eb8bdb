package netscape.javascript;

import java.applet.Applet;
import java.util.function.Function;

/**
 * Stand-in for Netscape's JavaScript bridge, which only a browser's Java VM has: the window object
 * of the page that holds an applet. The stand-in browser (stubs/Browser.java) sets windows.
 */
public abstract class JSObject
{
    /** The host's windows: gives the window of the frame that holds an applet, or null. */
    public static Function<Applet, JSObject> windows = applet -> null;

    public static JSObject getWindow(Applet applet)
    {
        return windows.apply(applet);
    }

    public abstract Object eval(String script);

    public abstract void setMember(String name, Object value);
}
