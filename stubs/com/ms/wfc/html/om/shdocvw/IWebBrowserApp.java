package com.ms.wfc.html.om.shdocvw;

/** Stand-in for Internet Explorer's browser application interface, as Microsoft's VM names it in com.ms.wfc.html.om.shdocvw. */
public interface IWebBrowserApp
{
    String iid = "com.ms.wfc.html.om.shdocvw.IWebBrowserApp";
}
