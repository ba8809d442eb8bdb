package com.ms.applet;

import java.awt.BorderLayout;
import java.awt.Panel;

/** Stand-in for Microsoft VM's frame round each applet: gives the browser as the client site. */
public class BrowserAppletFrame extends Panel
{
    private final Object clientSite;

    public BrowserAppletFrame(Object clientSite)
    {
        super(new BorderLayout());
        this.clientSite = clientSite;
    }

    public Object getClientSite()
    {
        return clientSite;
    }
}
