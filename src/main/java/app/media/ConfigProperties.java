package app.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * This is a string table filled from a properties-style stream that is read one byte at a time, so
 * each byte becomes one char.
 */
public class ConfigProperties extends Hashtable
{

  /**
   * Lee una entrada clave/valor que empieza por el carácter dado y la añade
   * a la tabla.
   *
   * @return El carácter que terminó la entrada (fin de línea o -1).
   */
  private final int readEntry( InputStream in , int c , char chars[] )
      throws IOException
    {
      int j = 0;
      // A key ends at '=', ':', a blank or an end of line. Escapes are not decoded inside keys.
      while( ( c >= 0 ) && ( c != '=' ) && ( c != ':' ) && ( c != ' ' ) && ( c != '\t' ) && ( c != '\n' ) && ( c != '\r' ) )
      {
        // The buffer doubles when it is full. The larger array stays local, so load keeps passing
        // its original buffer to every entry.
        if( j >= chars.length )
        {
          char value[] = new char[chars.length * 2];
          System.arraycopy( chars , 0 , value , 0 , chars.length );
          chars = value;
        }
        chars[j++] = ( char )c;
        c = in.read( );
      }

      // Blanks, at most one '=' or ':', and more blanks are skipped. "a = b", "a:b" and "a b" all
      // give key "a" with value "b".
      while( ( c == ' ' ) || ( c == '\t' ) )
        c = in.read( );
      if( ( c == '=' ) || ( c == ':' ) )
        c = in.read( );
      while( ( c == ' ' ) || ( c == '\t' ) )
        c = in.read( );

      String key = new String( chars , 0 , j );
              
      j = 0;
      // The value runs to an unescaped CR, LF or end of stream, and its trailing blanks are kept.
      while( ( c >= 0 ) && ( c != '\n' ) && ( c != '\r' ) )
      {
        // Carácter ya leído que sigue al que se va a guardar
        int next;
        // Each branch leaves the character after the stored one in next, because reading an escape
        // already consumes it.
        if( c == '\\' )
        {
          switch( c = in.read( ) )
          {
            case( 't' ):
              c = '\t';
              next = in.read( );
              break;
            case( 'r' ):
              c = '\r';
              next = in.read( );
              break;
            case( 'n' ):
              c = '\n';
              next = in.read( );
              break;
            // A backslash before a newline joins the two lines and drops the leading blanks of the
            // continuation.
            case( '\n' ):
              // Continuación de línea: se saltan los blancos iniciales
              do
                c = in.read( );
              while( ( c == ' ' ) || ( c == '\t' ) );
              continue;
            // After a backslash and CR, a following LF or blank also starts the skip of leading
            // blanks. Any other character is kept as the next one to store.
            case( '\r' ):
              c = in.read( );
              if( ( c == '\n' ) || ( c == ' ' ) || ( c == '\t' ) )
              {
                do
                  c = in.read( );
                while( ( c == ' ' ) || ( c == '\t' ) );
              }
              continue;
            case( 'u' ):
            {
              int digit = in.read( );
              while( digit == 'u' )
                digit = in.read( );
              int h = 0;
              next = 0;
              for( int i = 0 ; i < 4 ; ++i )
              {
                next = in.read( );
                switch( digit )
                {
                  case( '0' ):
                  case( '1' ):
                  case( '2' ):
                  case( '3' ):
                  case( '4' ):
                  case( '5' ):
                  case( '6' ):
                  case( '7' ):
                  case( '8' ):
                  case( '9' ):
                    h = ( h << 4 ) + digit - '0';
                    break;
                  case( 'a' ):
                  case( 'b' ):
                  case( 'c' ):
                  case( 'd' ):
                  case( 'e' ):
                  case( 'f' ):
                    h = ( h << 4 ) + 10 + digit - 'a';
                    break;
                  case( 'A' ):
                  case( 'B' ):
                  case( 'C' ):
                  case( 'D' ):
                  case( 'E' ):
                  case( 'F' ):
                    h = ( h << 4 ) + 10 + digit - 'A';
                    break;
                  default:
                    i = 4;
                    continue;
                }
                digit = next;
              }

              c = h;
              break;
            }
            // Any other escaped character is stored without the backslash, so "\:" gives ':' and
            // "\\" gives '\'.
            default:
              next = in.read( );
              break;
          }
        }
        else
        {
          next = in.read( );
        }
        if( j >= chars.length )
        {
          char car[] = new char[chars.length * 2];
          System.arraycopy( chars , 0 , car , 0 , chars.length );
          chars = car;
        }
        chars[j++] = ( char )c;
        c = next;
      }
      
      // A repeated key replaces the earlier value. A line starting with '=' gives an empty key.
      this.put( key, new String( chars , 0 , j ) );
      
      // The terminator returned here is CR, LF or -1; load skips it as whitespace or stops on -1.
      return c;
    }

  public final synchronized void load( final InputStream in )
    throws IOException
  {
    char chars[] = new char[80];
    int nextChar = in.read( );
    while( true )
    {
      if( nextChar == -1 )
      {
        return;
      }
      
      switch( nextChar )
      {
        // '#' and '!' mark comments only at the start of an entry, after any blanks; inside a
        // value they are kept.
        case( '#' ):
        case( '!' ):
          while( true )
          {
            nextChar = in.read( );
            if( ( nextChar < 0 ) || ( nextChar == '\n' ) )
            {
              break;
            }
            
            if( nextChar == '\r' ) break;
          }
          continue;
        
        case( '\r' ):
        case( '\n' ):
        case( ' ' ):
        case( '\t' ):
          nextChar = in.read( );
          continue;
          
        default:
          nextChar = this.readEntry( in , nextChar , chars );
      }
    }
  }
  
  /**
   * Devuelve la propiedad correspondiente a la clave indicada, con el
   * control de validación indicado.
   *
   * @param key Clave de la propiedad.
   * @param constraint Control aplicado: 0 o 2 para propiedades opcionales,
   *   1 para propiedades obligatorias.
   *
   * @throws AppRuntimeException Si falta una propiedad obligatoria.
   */
  public final String getProperty ( String key, int constraint) {

    // The cast fails for a non-String value stored through the inherited put.
    String value = (String) super.get( key);
    if (value == null) {
      // The constraint is checked only when the key is missing. Constraint 1 throws, 0 and 2
      // return null, and any other value throws IllegalArgumentException.
      switch (constraint) {
      case 0:
        break;

      case 2:
        break;

      case 1:
        if (value == null) {
          throw new AppRuntimeException( "La propiedad "
              + key + "es obligatoria.");
        }
        break;

      default:
        throw new IllegalArgumentException(
              "Constraint no válida: " + constraint
            + " para la propiedad " + key + " .");
      }
    }

    return value;
  }

  /**
   * Devuelve la propiedad correspondiente a la clave indicada.
   *
   * @param key Clave de la propiedad.
   *
   * @return El valor de la propiedad, o <code>null</code> si no se
   *   encontró.
   */
  public final String getProperty ( String key) {

    return getProperty( key, 2);
  }

  /**
   * Devuelve un string con la propiedad indicada, utilizando la clave
   * dada.
   *
   * @param key Clave de la propieadd.
   * @param  defaultValue Valor por defecto.
   *
   * @return El valor de la propiedad, o el valor por defecto si no se
   *   encontró.
   */
  public final String getPropertyOrDefault
    ( String key, String defaultValue) {

    String value = getProperty( key, 2);
    if (value == null) {
      value = defaultValue;
    }

    return value;
  }

/* end */
}
