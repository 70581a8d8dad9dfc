/*
 * Positions the visible children of a Clip in a grid, filling each row from left to right. Column
 * and row counts and gaps come from a parameter string read by setParameter, and attach then
 * computes each child's x and y from those values.
 */
package app.media;

import java.util.Enumeration;

public class GridLayout extends ClipLayout {
    private int cols = 1;
    private int rows = 1;
    private int hgap = 0;
    private int vgap = 0;

    /**
     * Names other than cols, rows, hgap and vgap are ignored. A value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public final void setParameter(String params) {
        ParamTokenizer tok = new ParamTokenizer(params);
        while (tok.hasMore()) {
            tok.next();
            String name = tok.name;
            if ("cols".equals(name)) {
                this.cols = Integer.parseInt(tok.value);
            } else if ("rows".equals(name)) {
                this.rows = Integer.parseInt(tok.value);
            } else if ("hgap".equals(name)) {
                this.hgap = Integer.parseInt(tok.value);
            } else if ("vgap".equals(name)) {
                this.vgap = Integer.parseInt(tok.value);
            }
        }
    }

    public final void attach(Clip clip) {
        Rect bounds = clip.getBounds();
        int w = bounds.width;
        int h = bounds.height;
        // Integer division truncates, so cols and rows must be nonzero. For a width of 100 and 3
        // cols, cellW is 33 and the third column starts at 66 plus hgap.
        int cellW = w / this.cols;
        int cellH = h / this.rows;
        int col = 0;
        int row = 0;
        Enumeration e = clip.children.elements();
        while (e.hasMoreElements()) {
            Widget child = (Widget) e.nextElement();
            // Hidden children keep their old position and take no cell.
            if (child.visible) {
                child.x = (col * cellW) + this.hgap;
                child.y = (row * cellH) + this.vgap;
                col++;
                if (col >= this.cols) {
                    col = 0;
                    row++;
                    // Once every cell is filled, the remaining children are left where they were.
                    if (row >= this.rows) {
                        return;
                    }
                }
            }
        }
    }
}
