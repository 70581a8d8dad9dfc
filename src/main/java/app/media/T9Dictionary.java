package app.media;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Maintains the list of words of the dictionary and allows to query them by using
 * a prefix cursor. Each word is stored together with the phone keypad digit of
 * each of its letters.
 */
public final class T9Dictionary {

  /** Lista de entradas conocidas del diccionario.*/
  Vector words = new Vector();

  /**
   * Extrae las palabras que se incluyen en el stream y las añade al vector
   * de palabras.
   *
   * @param stream Stream con la lista de palabras, una por línea. Se cierra al
   *   terminar su tratamiento.
   *
   * @return El número de fines de línea leídos, incluidos los de líneas vacías.
   */
  public final int load ( InputStream stream) {

    // Every '\n' and '\r' counts, so "\r\n" counts twice and yields an empty word that addWord
    // drops.
    int lines = 0;
    try {
      // ISO-8859-1 maps each byte to one char, so the accented letters in the key table are
      // matched by their Latin-1 values.
      InputStreamReader reader = new InputStreamReader( stream, "ISO-8859-1");
      String line = "";
      char buffer[] = new char[1000];
      int length;
      while( (length = reader.read( buffer)) > 0) {
        for (int i = 0; i < length; ++i) {
          char thisChar = buffer[i];
          if (thisChar != '\n' && thisChar != '\r') {
            line = line + buffer[i];
          }
          else {
            lines ++;
            addWord( line);
            line = "";
          }
        }
      }
      // Adds a last line that has no line terminator; it is not counted in lines.
      addWord( line);
    }
    catch( Exception e) {
      // On a read error the words added before it stay in the vector.
      e.printStackTrace();
    }
    finally {
      try { stream.close(); } catch( Exception e) { }
    }

    return lines;
  }
  
  /**
   * Returns a <code>PrefixCursor</code> into the list.
   */
  public final PrefixCursor newCursor () {

    return new PrefixCursor( this);
  }

  /**
   * Añade una palabra al vector, en minúsculas, salvo que esté vacía o
   * empiece por un dígito.
   */
  private void addWord ( String word) {

    if (word != null && word.length() > 0) {
      // Lowered before mapping so upper-case letters, accented ones included, use the same table.
      word = word.toLowerCase();
      DictionaryEntry entry;
      // Words starting with a digit are dropped entirely.
      if (!Character.isDigit( word.charAt( 0))) {
        entry = new DictionaryEntry();
        entry.word = word;
        entry.keys = new int[word.length()];
        for( int l=0; l<word.length(); l++) {
          // Tecla del teclado telefónico de cada letra; 1 para el resto
          entry.keys[l] = switch( word.charAt(l) ) {
            case 'a', 'á' -> 2;
            case 'b'      -> 2;
            case 'c'      -> 2;
            case 'd'      -> 3;
            case 'e', 'é' -> 3;
            case 'f'      -> 3;
            case 'g'      -> 4;
            case 'h'      -> 4;
            case 'i', 'í' -> 4;
            case 'j'      -> 5;
            case 'k'      -> 5;
            case 'l'      -> 5;
            case 'm'      -> 6;
            case 'n', 'ñ' -> 6;
            case 'o', 'ó' -> 6;
            case 'p'      -> 7;
            case 'q'      -> 7;
            case 'r'      -> 7;
            case 's'      -> 7;
            case 't'      -> 8;
            case 'u', 'ú' -> 8;
            case 'v'      -> 8;
            case 'w'      -> 9;
            case 'x'      -> 9;
            case 'y'      -> 9;
            case 'z'      -> 9;
            default       -> 1;
          };
        }
        this.words.addElement( entry);
      }
    }
  }

/* end */
}
