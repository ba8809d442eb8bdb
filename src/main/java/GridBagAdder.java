import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
* Simplifies adding components to containers when working
* with the <code>GridBagLayout</code> <code>LayoutManager</code>
**/
public class GridBagAdder
{
    /**
     * One shared constraints object. Each add overwrites grid, size, weight, fill and anchor,
     * while padding and insets keep whatever the last setPadding set.
     */
    static GridBagConstraints cons = new GridBagConstraints();

    /**
    * Sets the padding and insets employed by all subsequent <code>add()</code> calls.
    **/
    public static void setPadding(int ipadx,
                                  int ipady,
                                  Insets insets)
    {
        cons.ipadx = ipadx;
        cons.ipady = ipady;
        cons.insets = insets;
    }
  /**
  *   Add a component to a container.
  **/
    public static void add(Container container,
                           Component component,
                           int gridx,
                           int gridy,
                           int gridwidth,
                           int gridheight,
                           int weightx,
                           int weighty,
                           int fill,
                           int anchor)
    {
        cons.gridx = gridx;
        cons.gridy = gridy;

        cons.gridwidth = gridwidth;
        cons.gridheight = gridheight;

        cons.weightx = weightx;
        cons.weighty = weighty;

        cons.fill = fill;
        cons.anchor = anchor;

  // GridBagLayout stores its own copy of the constraints, so reusing cons for the next add does
  // not change this component.
  container.add(component, cons);
    }
}
