package app.media;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pantalla de inicio de la aplicación. Muestra un texto y, debajo, una fila
 * de cuadros cuyo color va rotando como indicador de actividad.
 */
final class ActivityIndicator extends SplashScreen {

  /** Número de cuadros; configurable con "player.opening.steps". */
  private int openingSteps = 5;

  /** Lado de cada cuadro; configurable con "player.opening.size". */
  private int openingSize = 8;

  /** Margen de cada cuadro; configurable con "player.opening.spacing". */
  private int openingSpacing = 2;

  /** Paso del parpadeo que se está mostrando actualmente, desde 0 hasta
   *  <code>openingSteps - 1</code>.
   */
  private int currentStep = 0;

  /** Espacio ocupado por cada cuadro, margen incluido. */
  private int stepSize;

  /** Ancho de la barra de progreso. */
  private int trackLength;

  /** Alto del texto más la fila de cuadros. */
  private int trackOffset;

  /** Constructor básico.
   */
  protected ActivityIndicator ( MultimediaPlayer owner) {

    super( owner);

    if (properties.containsKey( "player.opening.steps")) {
      this.openingSteps = Integer.parseInt(
          properties.getProperty( "player.opening.steps"));
    }
    if (properties.containsKey( "player.opening.size")) {
      this.openingSize = Integer.parseInt(
          properties.getProperty( "player.opening.size"));
    }
    if (properties.containsKey( "player.opening.spacing")) {
      this.openingSpacing = Integer.parseInt(
          properties.getProperty( "player.opening.spacing"));
    }

    // El tamaño de paso es el ancho del punto más dos veces el espaciado
    this.stepSize = this.openingSize + (this.openingSpacing << 1);

    this.trackOffset = this.textHeight + this.stepSize;
    this.trackLength = this.stepSize * this.openingSteps;
    if (this.width > this.trackLength) {
      this.trackLength = this.width;
    }
  }

  public final void reset() {

    super.reset();
    super.startTimer( );
  }

  public final void advanceStep () {

    currentStep = (currentStep + 1) % openingSteps;
    ((Canvas)this.canvas).repaint();
  }

  /**
   * Pinta la pantalla inicial: el fondo, el texto de cabecera (con su
   * fuente y color) y la fila de cuadros del indicador de actividad.
   */
  public final void paint( Graphics g) {

    this.paintBackground( g);

    int sx = SplashScreen.computePosition(
        positions[0], width, 
        screenWidth, alignment);
    int sy = SplashScreen.computePosition(
        positions[1], trackOffset, 
        screenHeight, alignment);

    // Pone el texto de arranque.
    g.setFont( this.font);
    g.setColor( this.trackColor);
    g.drawString( this.text, sx, sy, Graphics.TOP | Graphics.LEFT);

    // Calcula la ubicación de los puntos y su pintado espaciado
    int length = this.stepSize * this.openingSteps;
    // Alineación (según la configuración)
    sx = SplashScreen.computePosition(
        positions[0], length, 
        screenWidth, alignment);
    sy += this.textHeight;
    for( int i = 0; i < this.openingSteps; ++i) {
      int step = (i + (this.openingSteps - this.currentStep))
        % openingSteps;
      g.setColor( this.trackColor);
      g.drawRect(
          sx + this.openingSpacing, sy + this.openingSpacing, 
          this.openingSize, this.openingSize);
      g.setColor( ImageUtils.blendColors(
            this.activeColor, this.trackColor, 
            (float)step / (float)openingSteps));
      g.fillRect(
          sx + this.openingSpacing + 1, sy + this.openingSpacing + 1, 
          this.openingSize - 1, this.openingSize - 1);
      sx += this.stepSize;
    }

  } // paint

/* end */
}
