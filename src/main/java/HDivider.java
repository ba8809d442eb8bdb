/*
 * Draws a two-pixel horizontal rule across the canvas width, dark gray above light gray.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

class HDivider extends Canvas
{
    public HDivider()
    {
        repaint();
    }
    public void paint(Graphics g)
    {
        int w = getSize().width;
        g.setColor(new Color(100, 100, 100));
        g.drawLine(0, 0, w-1, 0);
        g.setColor(new Color(240, 240, 240));
        g.drawLine(0, 1, w-1, 1);
    }
}
