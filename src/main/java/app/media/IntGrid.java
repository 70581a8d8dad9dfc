/*
 * Holds an int array sized from a width and height, plus those two dimensions.
 */
package app.media;

public final class IntGrid {
    public int[] cells;
    public int width;
    public int height;

    public IntGrid() {
    }

    public IntGrid(int w, int h) {
        // One extra row is allocated: for w=4, h=3 the array has 16 cells, not 12.
        int size = w * (h + 1);
        this.cells = new int[size];
        this.width = w;
        this.height = h;
    }

    public IntGrid(Extent e) {
        int size = e.width * (e.height + 1);
        this.cells = new int[size];
        this.width = e.width;
        this.height = e.height;
    }
}
