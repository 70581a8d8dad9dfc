package app.media;

public interface BoundsTest {
   boolean accept(int x, int y, int width, int height);
}
