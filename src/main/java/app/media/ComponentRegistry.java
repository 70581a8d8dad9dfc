package app.media;

import java.util.Hashtable;

/**
 * Componentes de un formulario.
 */
public final class ComponentRegistry
{

  /** Mapa con los componentes del formulario.
   */
  public Hashtable components= new Hashtable();
  
  public ComponentRegistry( final DocumentView form)
  {
    
  }

  /**
   * Devuelve el componente especificado por su identificador.
   */
  public final Resource getComponent( String id)
  {

    return (Resource)components.get( id);
  }
}
