package app.media;

/**
 * Abstract base class for objects that render with a font. It also scales pixel values by the
 * configured render transform.
 */
public abstract class FontScaler {
	/**
	 * The font used for rendering object dimensions.
	 */
	protected BitmapFont font;

	/**
	 * Render scale read from configuration
	 */
	public static final double renderScale;

	/**
	 * Constructs the FontScaler instance.
	 */
	public FontScaler() {
		// use the default font
		font = BitmapFont.createDefault();
	}

	/**
	 * Divides a pixel measurement by the configured render scale.
	 * 
	 * @param sourcePixels the source measurement in pixels
	 */
	public static int scale(int sourcePixels) {
		return (int) (sourcePixels / renderScale);
	}

	static {
		AppConfig config = AppConfig.getInstance();
		renderScale = config.getDouble("font.render.transform", 1.0);
	}

}
