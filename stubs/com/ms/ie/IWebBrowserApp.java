package com.ms.ie;

/** Stand-in for Internet Explorer's browser application interface, as Microsoft's VM names it in com.ms.ie. */
public interface IWebBrowserApp
{
    String iid = "com.ms.ie.IWebBrowserApp";
}
