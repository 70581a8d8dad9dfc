/*
 * Plain holder pairing an int key array with a word, whose word starts null.
 */
package app.media;

final class DictionaryEntry {
   int[] keys;
   String word = null;

   public DictionaryEntry() {
   }
}
