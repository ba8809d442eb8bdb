/*
 * Declares one navigation hook that takes an applet, a URL string and a target.
 */
import java.applet.Applet;

public interface VBAbstractVMNavigator
{
    public void setHref(Applet parent, String URL, String target) throws Exception;
}
