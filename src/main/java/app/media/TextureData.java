/*
 * Package-private holder pairing an int array with a string that starts null.
 */
package app.media;

final class TextureData {
    
    int[] values;
    String text = null;
    
    public TextureData() {
        
    }
    
}
