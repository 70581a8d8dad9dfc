package app.media;

import java.util.Hashtable;

/**
 * Registro de implementaciones concretas de intefaces base e
 * instanciación de las mismas.
 */
public final class ImplementationRegistry {

  /** Implementaciones de interfaces valor. La clave es la interfaz, y el
   * valor la clase concreta que la debe implementar.  Si ya se ha
   * recuperado una instancia, éste es el objeto en sí. Las clases pueden
   * ser derivadas.
   */
  private Hashtable implementations = new Hashtable();

  /**
   * Devuelve el registro de implementaciones.
   */
  public static ImplementationRegistry getInstance () {

    return instance;
  }

  /** Instancia del registro de implementaciones.
   */
  private static ImplementationRegistry instance =
    new ImplementationRegistry();

  /** Constructor vacío; no se permite crear manualmente instancias, ni
   *  heredar de esta clase.
   */
  private ImplementationRegistry () {
  }

  /**
   * Devuelve la instancia ya creada para la interfaz dada.
   *
   * @throw AppRuntimeException Si no hay implementación registrada o
   *   todavía no se ha instanciado.
   */
  public final Object get ( Class base) {

    // Primero se busca una instancia ya creada
    Object instance = implementations.get( base);
    // get never instantiates. An entry that still holds a Class is reported as not registered.
    if (instance == null || (instance instanceof Class)) {
      failNotRegistered( base);
    }

    return instance;
  }

  /**
   * Crea una instancia de la clase registrasa para la interfaz dada.
   *
   * @throw AppRuntimeException Si no hay implementación registrada o
   *   falla la instanciación.
   */
  private Object createInstance ( Class base, Object params[]) {

    Object instanceOrClass = implementations.get( base);

    // ¿Tenemos definición de clase?
    if (instanceOrClass == null) {
      failNotRegistered( base);
    }

    // Instanciación
    if (instanceOrClass instanceof Class) {
      // A no-argument constructor is needed. The created object replaces the class in the table,
      // so later calls return that same instance.
      try {
        instanceOrClass =
          ((Class)instanceOrClass).newInstance();
      }
      catch( IllegalAccessException e) {
        throw new AppRuntimeException(
            "Error al instanciar la implementación de "
            + ((Class)instanceOrClass).getName()
            + ": " + e.getMessage());
      }
      catch( InstantiationException e) {
        throw new AppRuntimeException(
            "Error al instanciar la implementación de "
            + ((Class)instanceOrClass).getName()
            + ": " + e.getMessage());
      }

      // Recordar la instancia creada
      implementations.put( base, instanceOrClass);
    }

    return instanceOrClass;
  }

  /**
   * Lanza la excepción de implementación no registrada para la clase dada.
   *
   * @param base Clase base sin implementación.
   */
  private static void failNotRegistered ( Class base) {

    throw new AppRuntimeException(
        "No existe una implmementación registrada para la clase "
        + base.getName());
  }

  // Inicialización del registro

static { // Inicialización
    // This block must stay after the declaration of instance; if it ran first, register would
    // dereference a null instance.
    register( ResourceLoader.class, JarResourceLoader.class);

    // The instance is created while the class initializes, so get(ResourceLoader.class) works
    // afterwards. A failure here makes class initialization fail.
    ImplementationRegistry.getInstance().createInstance( ResourceLoader.class, null);
  };
  
  /**
   * Registra una clase implementación para una interfaz.
   *
   * @param base Interfaz esperada por las implementaciones.
   * @param implementation Clase implementadora. Puede ser una clase
   *   derivada.
   *
   * @throw IllegalArgumentException Si la clase implementación no hereda
   *   de la clase base.
   */
  private static void register ( Class base, Class implementation) {

    // Verificación de herencia
    if (!base.isAssignableFrom( implementation)) {
      // Classes that do not extend or implement the base are rejected.
      throw new IllegalArgumentException(
          "La clase dada, " + implementation.getName()
        + ", no implementa " + base.getName());
    }

    // Registering a base again replaces its entry, even an instance that was already created.
    instance.implementations.put( base, implementation);
  }

/* end */
}
