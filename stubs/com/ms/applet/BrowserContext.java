package com.ms.applet;

import java.applet.AppletContext;

/**
 * Stand-in for the applet context of Microsoft's Java VM (Internet Explorer), by whose class name the
 * applets tell that VM apart: the same context as Netscape's stand-in, under Microsoft's name.
 */
public class BrowserContext extends netscape.applet.BrowserContext
{
    public BrowserContext(AppletContext browser)
    {
        super(browser);
    }
}
