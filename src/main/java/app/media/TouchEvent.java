/*
 * Records a touch's type and position, plus its movement since a previous event when one is given;
 * the no-argument constructor leaves every field zero.
 */
package app.media;

public final class TouchEvent implements Event {
    
    public int type;
    public int posX;
    public int posY;
    public int incX;
    public int incY;
    
    public TouchEvent() {
    }
    
    public TouchEvent(int type, int posX, int posY, TouchEvent prevEvent) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        // With no previous event the increments stay zero; for example, previous (10, 5) and
        // current (14, 2) give (4, -3).
        if (prevEvent != null) {
            this.incX = posX - prevEvent.posX;
            this.incY = posY - prevEvent.posY;
        }
    }
    
    public final String toString() {
        return "TouchEvent[type=" + type + ",position=(" + posX + ", " + posY
        + ") increment=(" + incX + ", " + incY + ")";
    }
    
}
