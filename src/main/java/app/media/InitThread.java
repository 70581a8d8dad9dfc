package app.media;

/**
 * Hilo que realiza la inicialización de un contexto de aplicación en
 * segundo plano.
 */
final class InitThread extends Thread {

  /** Reproductor propietario. */
  private final MultimediaPlayer owner;

  /** Constructor básico. */
  InitThread ( MultimediaPlayer owner) {

    super();
    this.owner = owner;
  }

  public final void run () {

    try {
      MultimediaPlayer.setup( this.owner);
    }
    catch ( Throwable e) {
      // This throws on the background thread. Only the text of the failure is kept; the original
      // throwable is not chained.
      throw new IllegalStateException(
          "Error en proceso de inicialización: " + e);
    }
  }

/* end */
}
