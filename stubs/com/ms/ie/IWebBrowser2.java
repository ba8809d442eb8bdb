package com.ms.ie;

import com.ms.com.Variant;

/** Stand-in for Internet Explorer's browser interface, as Microsoft's VM names it in com.ms.ie. */
public interface IWebBrowser2
{
    String iid = "com.ms.ie.IWebBrowser2";

    /** Shows url in the frame or window named frame. */
    void Navigate2(Variant url, Variant flags, Variant frame, Variant postData, Variant headers);
}
