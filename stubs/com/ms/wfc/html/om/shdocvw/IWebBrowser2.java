package com.ms.wfc.html.om.shdocvw;

import com.ms.com.Variant;

/** Stand-in for Internet Explorer's browser interface, as Microsoft's VM names it in com.ms.wfc.html.om.shdocvw. */
public interface IWebBrowser2
{
    String iid = "com.ms.wfc.html.om.shdocvw.IWebBrowser2";

    /** Shows url in the frame or window named frame. */
    void Navigate2(Variant url, Variant flags, Variant frame, Variant postData, Variant headers);
}
