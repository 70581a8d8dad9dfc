/*
 * Splits a string into comma-separated entries, one per next call, and parses each entry at its
 * first '=' into the public name and value fields. Entries without '=' leave value null. next
 * returns the raw entry, or null once the input is used up.
 */
package app.media;

public final class ParamTokenizer {
   private String input;
   private String current;
   public String name;
   public String value;
   private int position;

   public ParamTokenizer(String input) {
      this.input = input;
   }

   public final boolean hasMore() {
      return this.position < this.input.length();
   }

   // reads the next comma-separated "name=value" entry
   public final String next() {
      this.current = null;
      this.name = null;
      this.value = null;
      if (this.position < this.input.length()) {
         int index;
         if ((index = this.input.indexOf(',', this.position)) == -1) {
            this.current = this.input.substring(this.position);
            this.position = this.input.length();
         } else {
            this.current = this.input.substring(this.position, index);
            this.position = index + 1;
         }

         // Example: "a=1,b" yields "a" with value "1" and then "b" with a null value. A value may
         // itself contain '=' characters.
         if ((index = this.current.indexOf('=', 0)) == -1) {
            this.name = this.current;
         } else {
            this.name = this.current.substring(0, index);
            this.value = this.current.substring(index + 1);
         }
      }

      return this.current;
   }
}
