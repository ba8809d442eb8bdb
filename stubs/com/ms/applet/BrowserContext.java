package com.ms.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the applet context of Microsoft's Java VM (Internet Explorer), by whose class name the applets tell
 * that VM apart; the stand-in browser (stubs/Browser.java) hands in the context that does the work.
 */
public class BrowserContext implements AppletContext
{
    private final AppletContext browser;

    public BrowserContext(AppletContext browser)
    {
        this.browser = browser;
    }

    public Applet getApplet(String name)
    {
        return browser.getApplet(name);
    }

    public Enumeration<Applet> getApplets()
    {
        return browser.getApplets();
    }

    public void showDocument(URL url)
    {
    }

    public void showDocument(URL url, String target)
    {
        browser.showDocument(url, target);
    }

    public void showStatus(String status)
    {
        browser.showStatus(status);
    }

    public AudioClip getAudioClip(URL url)
    {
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
        return null;
    }
}
