/*
 * Navigates Internet Explorer from inside the Microsoft VM through COM. The applet's parent frame
 * yields a client site that is used as a service provider. From it, the IWebBrowser2 interface is
 * requested and Navigate2 is called with the URL, the target frame name and empty flag variants.
 * If the first interface family fails, the same steps are retried with the com.ms.ie interfaces.
 */
import com.ms.applet.BrowserAppletFrame;
import com.ms.com.IServiceProvider;
import com.ms.com.Variant;
import com.ms.wfc.html.om.shdocvw.IWebBrowser2;
import com.ms.wfc.html.om.shdocvw.IWebBrowserApp;

import java.applet.Applet;

public class VBMicrosoftVMNavigator implements VBAbstractVMNavigator{
	
  public void setHref(Applet applet, String url, String frameName)
    throws Exception
  {
    System.out.println("Displaying url: " + url + " in frame: " + frameName);
    try {
      Variant vUrl = new Variant(url);
      Variant vFlags = new Variant();
      Variant vFrame = new Variant(frameName);
      // Assumes the applet's parent is the browser's applet frame; otherwise the cast throws and
      // the outer catch rethrows.
      BrowserAppletFrame bwf = (BrowserAppletFrame)(Object)applet.getParent();
      IServiceProvider webBrowser2 = (IServiceProvider)bwf.getClientSite();

      Object newWindow[] = new Object[1];
      try
      {
        // navigate and show the new document
        webBrowser2.QueryService(IWebBrowserApp.iid,IWebBrowser2.iid,newWindow);
        ((IWebBrowser2)newWindow[0]).Navigate2(vUrl, vFlags, vFrame, vFlags, vFlags);
      }
      catch(Exception e)
      {
        // fall back to the com.ms.ie interfaces
        webBrowser2.QueryService(com.ms.ie.IWebBrowserApp.iid,com.ms.ie.IWebBrowser2.iid,newWindow);
        ((com.ms.ie.IWebBrowser2)newWindow[0]).Navigate2(vUrl, vFlags, vFrame, vFlags, vFlags);
      }
    } catch (Exception e) {
      // Errors are logged and rethrown, so VBLink.run's catch ends the socket loop.
      System.out.println(this +
                         ".navigate2: Exception navigating '" + e + "'");
      throw e;
    }
  }
}
