/*
 * Stacks a clip's visible children in one column. Each child gets x = hgap and a y that starts at
 * vgap and grows by the child's padded height plus vgap. Both gaps come from the parameter string
 * and start at 0.
 */
package app.media;

import java.util.Enumeration;

/** Disposición "list": coloca los hijos visibles uno bajo otro ("list:hgap=N,vgap=N"). */
public final class ListLayout extends ClipLayout {
    private int hgap = 0;
    private int vgap = 0;

    public void setParameter(String params) {
        // A null string is read as empty, so the gaps stay unchanged. Unknown names are skipped,
        // and a non-numeric value throws NumberFormatException.
        ParamTokenizer tok = new ParamTokenizer(params == null ? "" : params);
        while (tok.hasMore()) {
            tok.next();
            if ("hgap".equals(tok.name)) {
                hgap = Integer.parseInt(tok.value);
            } else if ("vgap".equals(tok.name)) {
                vgap = Integer.parseInt(tok.value);
            }
        }
    }

    public void attach(Clip clip) {
        int y = vgap;
        for (Enumeration e = clip.children.elements(); e.hasMoreElements(); ) {
            Widget w = (Widget) e.nextElement();
            // Hidden children keep their old position and take no space.
            if (w.visible) {
                w.x = hgap;
                w.y = y;
                // With vgap 4 and heights 10 and 20, the children land at y 4 and 18.
                y += w.getPaddedBounds().height + vgap;
            }
        }
    }
}
