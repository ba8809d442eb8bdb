/*
 * Shows a URL in a named frame by walking the page's frame tree through LiveConnect. Each step
 * builds a JavaScript expression string such as "parent.frames[1].name" and evaluates it on the
 * applet's window. The search is depth-first. At each level it reads ".length", checks every
 * child's name, then recurses into that child. The first frame whose name matches gets its
 * location set, unless it already shows that URL.
 */
import java.applet.Applet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

public class VBNetscapeVMNavigator implements VBAbstractVMNavigator {

  public void setHref(Applet applet, String url, String frameName) 
    throws Exception
  {
    // The top level starts at index 1, so parent.frames[0] is not checked by name or searched;
    // nested levels start at 0.
    setHref("parent.frames", 1, applet, url, frameName);
  }

  /**
   * Returns true once a frame with the name is found and false if none matches below framePath.
   * Any exception is logged and rethrown, aborting the whole search.
   */
  private boolean setHref(String framePath, 
			  int start, 
			  Applet applet, 
			  String url, 
			  String frameName) 
    throws Exception 
  {


    String frameNameTmp = "";
    String currentURL = "";
    JSObject window = null;
    // Float because the frame count comes from parsing the evaluated length string; the loop
    // compares the int index against it.
    float numFrames = 0;
    String frame = null;
    System.out.println("Displaying url: " + url + " in frame: " + frameName);
    try {
      
      // Reading other frames' names and locations needs UniversalBrowserRead, so the privilege is
      // requested on every call, including each recursive one.
      PrivilegeManager.enablePrivilege("UniversalBrowserRead");
    }
    catch(Exception e)
    {
      System.out.println(this + 
                         ".setHref: Exception executing 'PrivilegeManager.enablePrivilege(\"UniversalBrowserRead\")': '" + e + "'");
      throw e;
    }
    try {
      // evaluate the properties of this frame so that we find the
      // frame in the hierarchy that matches the frame that we wish
      // to display the page in.

      // get the length of frames, use window from the frame we're in
      frameNameTmp = framePath + ".length";
      window =  JSObject.getWindow (applet);
      if(null == window)
      {
        throw new JSException();
      }

      // For example, "parent.frames.length" evaluating to "3" gives 3.0, so indices 1 and 2 are
      // checked at the top level.
      numFrames = Float.valueOf(window.eval (frameNameTmp).toString().trim()).floatValue();
    } catch (NumberFormatException e) {
      System.out.println(this + 
                         ".setHref: Exception setting number of frames: '" + e + "'");
      throw e;
    } catch (JSException e) {
      System.out.println(this + 
                         ".setHref: JSException getting current location: '" + e + "'");
      throw e;
    }  catch (Exception e) {
      System.out.println(this + 
                         ".setHref: Exception '" + e + "'");
      throw e;
    }

    for(int frameIndex = start; frameIndex < numFrames; frameIndex++)
    {
      try {
        // get the frame
        frame = framePath + "[" + frameIndex + "]";
        // get its name
        frameNameTmp = (String) window.eval (frame + ".name");
        System.out.println(this +
                           ".setHref: Found frame: " + frameNameTmp);
        // if this is the frame we have as a frame to display a page
        //
        if(frameNameTmp.equals(frameName))
        {
          currentURL = (String)window.eval (frame + ".location.href");
          
          // A name match ends the search with true in all three branches, including when the href
          // is null and nothing is set.
          if(null == currentURL)
          {
            System.out.println(this + 
                               ".setHref: href is null");
          }
          else if(!currentURL.equals(url))
          {
            System.out.println(this +
                               ".setHref: displaying URL");
            
            // Setting location on the frame's window object performs the navigation; it is skipped
            // when the URL already matches.
            JSObject frameWindow = (JSObject) window.eval (frame);
            frameWindow.setMember ("location", url);
          }
          else
          {
            System.out.println(this + 
                               ".setHref: alreaady there!");
          }
          return true;
        }
      }
      catch(Exception e)
      {
        System.out.println(this + 
                           ".setHref: Exception getting current location: '" + e + "'");
        throw e;
      }
      try 
      {
        // get this frame's frames
        // recursively search all frames looking for the provided frameName
        
        if (setHref(framePath + "[" + frameIndex + "]", 0, applet, url, frameName)) 
        {
          return true;
        }
      } 
      catch (Exception e) 
        {
        System.out.println(this + 
                           ".setHref: Exception iterating '" + e + "'");
        throw e;
      }
    }
    System.out.println(this + 
                       ".setHref: Failed to find frame " + frameName);
    return false;
  } 
}
