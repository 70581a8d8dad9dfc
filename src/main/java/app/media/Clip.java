package app.media;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Clase derivada de <code>Widget</code> que representa un elemento visual que se compone
 * de otros <code>Widget</code>s.
 *
 * @see Widget
 */
public final class Clip extends Widget {

	/** Documento al que enlaza el <code>Clip</code> (atributo href); si está definido, el <code>Clip</code> puede recibir el foco. */
	public String href;

	/** Script que ejecuta el <code>Clip</code> al activarse (atributo actions); si está definido, el <code>Clip</code> puede recibir el foco. */
	public String actions;

	/**
	 * Longitud de la línea de tiempo del <code>Clip</code>, en frames.
	 *
	 * @see #animations
	 */
	public int keyFrameCount = 0;

	/** Disposición de los hijos (atributo layout, "grid" o "list"), aplicada al calcular el aspecto de su contenedor. */
	public ClipLayout clipLayout;

	/** Indica si se deben ajustar las barras de desplazamiento al calcular el aspecto del <code>Clip</code>. */
	public boolean scrollToFocus = false;

	/** Tabla de propiedades arbitrarias definidas para el <code>Clip</code>. */
	private Hashtable properties;

	/** Colección de <code>Widget</code>s hijos del <code>Clip</code>. */
	public Vector children;

	/** Colección de <code>AnimationPlayer</code>s de la línea de tiempo del <code>Clip</code>. */
	public Vector animations;

	/** Indica si la línea de tiempo del <code>Clip</code> avanza (acciones play y stop del documento). */
	public boolean playing = true;

	/** Número del frame actual en la línea de tiempo del <code>Clip</code>. */
	public int currentFrame = -1;

	/**
	 * Combinación de flags de arrastre aplicables al <code>Clip</code>:
	 * 1 horizontal, 2 vertical, 4 limitar al contenedor.
	 */
	public byte dragMode = 0;

	/**
	 * Construye un nuevo objeto de la clase Clip.
	 */
	public Clip() {
		children = new Vector();
		properties = new Hashtable();
	}

	/**
	 * Calcula el aspecto del <code>Clip</code> y de todos sus hijos, ajusta las barras de
	 * desplazamiento si procede y sitúa la línea de tiempo en el primer frame.
	 */
	public final void layout() {
		Widget child;

		super.layout();

		// Desactivamos los hijos «over» y «down».
		if (isFocusable()) {
			for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
				child = (Widget)e.nextElement();
				if ("over".equals(child.key) || "down".equals(child.key)) {
					child.setShown(false);
				}
			}
		}

		// Every child is laid out; clips with a layout are attached and laid out again.
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			(child = (Widget)e.nextElement()).layout();

			// Update all the view sources.
			Clip clipChild;
			if (child instanceof Clip) {
				if ((clipChild = (Clip)child).clipLayout != null) {
					// A child clip with a layout is attached and then laid out again, so its
					// contents are measured both before and after the attachment.
					clipChild.clipLayout.attach(clipChild);
					clipChild.layout();
				}
			}
		}

		if (scrollToFocus) {
			updateScrollBars(null);
		}
		// The viewport must update the constraints of its scrollbar container.
		if (dragMode != 0) {
			// A clip with drag flags needs a parent here; the parent adjusts the scroll bars that
			// reflect this clip's position.
			parent.updateScrollBars(this);
		}

		// Place the Clip in the first frame, if possible.
		if (animations != null) {
			gotoFrame(0);
		}
	}

	/**
	 * Determina si el <code>Clip</code> puede situarse como objetivo del foco.
	 *
	 * @return <code>true</code> en caso de que el <code>Clip</code> pueda ser enfocado.
	 *
	 * @see Widget#focusable
	 */
	public final boolean isFocusable() {
		// Having an href or actions makes the clip focusable even when the focusable flag is off.
		return (focusable || href != null || actions != null);
	}

	/**
	 * Enfoca el <code>Clip</code>: oculta sus hijos «up» y muestra sus hijos «over».
	 *
	 * @param runHandler si se ejecuta el script onFocus del <code>Clip</code>.
	 *
	 * @exception ActionException si se produce un error al enfocar.
	 */
	public final void setFocused(boolean runHandler) throws ActionException {
		Widget child;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			child = (Widget)e.nextElement();
			// Disable .up animation (if it has).
			// "Cross" over to 'over'.
			if ("up".equals(child.key)) {
				// Repainting before hiding marks the area while the up child is still drawn; the
				// continue keeps an up child from also being treated as over.
				owner.repaintNode(child);
				child.setShown(false);
				continue;
			}
			if ("over".equals(child.key)) {
				// The over child is shown before the repaint, so the repaint uses its visible
				// bounds.
				child.setShown(true);
				owner.repaintNode(child);
			}
		}

		super.setFocused(runHandler);
	}

	/**
	 * Desenfoca el <code>Clip</code>: muestra sus hijos «up» y oculta sus hijos «over».
	 *
	 * @param runHandler si se ejecuta el script onBlur del <code>Clip</code>.
	 *
	 * @exception ActionException si se produce un error al desenfocar.
	 */
	public final void blur(boolean runHandler) throws ActionException {
		Widget child;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			child = (Widget)e.nextElement();
			// Enable .up animation (if it has).
			// "Dissolve" 'over' in to '.up'.
			if ("up".equals(child.key)) {
				child.setShown(true);
				owner.repaintNode(child);
				continue;
			}
			if ("over".equals(child.key)) {
				// The over child is repainted before it is hidden and then its layout is
				// invalidated, so the next focus measures it again.
				owner.repaintNode(child);
				child.setShown(false);
				child.invalidateLayout();
			}
		}

		super.blur(runHandler);
	}

	/**
	 * <p>Pinta todo el contenido del <code>Clip</code> en la posición indicada.
	 *
	 * @param graphics objeto <code>GraphicsContext</code> que proporciona los métodos geométricos
	 *                 y gráficos necesarios para realizar el redibujado del <code>Clip</code>.
	 * @param clipRect <code>Rect</code> que especifica la zona donde se inicia el redibujo.
	 *
	 * @see Widget#paint
	 * @see Widget#paintClipped
	 */
	public final void paintContent(GraphicsContext graphics, Rect clipRect) {
		if (clipRect.width <= 0 || clipRect.height <= 0) {
			return;
		}
		// The clip size is read from the wrapped graphics.graphics but the position from the
		// wrapper, and the clip is restored at the end, so a parent's clip stays unchanged after
		// each child paints.
		int ox = graphics.getClipX(), oy = graphics.getClipY();
		int cx = graphics.graphics.getClipWidth(), cy = graphics.graphics.getClipHeight();
		graphics.clipTo(clipRect.x, clipRect.y, clipRect.width, clipRect.height);

		// Translate (if it's necessary).
		boolean translation = false;
		if (x != 0 || y != 0) {
			graphics.translate(x, y);
			translation = true;
		}

		Widget child;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			if ((child = (Widget)e.nextElement()).visible && child.shown) {
				child.paint(graphics);
			}
		}

		// Undo it.
		if (translation) {
			graphics.translate(-x, -y);
		}

		// Restore original clip rectangle.
		graphics.setClip(ox, oy, cx, cy);
	}

	/**
	 * Recorre todos los componentes hijos y, por cada uno de los encontrados
	 * <code>visibles</code> y <code>shown</code> que exista en la región especificada
	 * <code>clippedRect</code>, pinta su contenido.
	 *
	 * @param graphics objeto <code>GraphicsContext</code> que proporciona los métodos geométricos
	 *                 y gráficos necesarios para realizar el <i>redibujado</i> del <code>Clip</code>.
	 * @param clipContents <code>Rect</code> que debe tener tamaño positivo para que se pinte algo.
	 * @param clippedRect <code>Rect</code> que especifica la zona que se redibuja.
	 *
	 * @see Widget#paintClipped
	 */
	public final void paintContentClipped(GraphicsContext graphics, Rect clipContents, Rect clippedRect) {
		if (clipContents.width <= 0 || clipContents.height <= 0) {
			return;
		}
		int ox = graphics.getClipX(), oy = graphics.getClipY();
		int cx = graphics.graphics.getClipWidth(), cy = graphics.graphics.getClipHeight();
		graphics.setClip(clippedRect.x, clippedRect.y, clippedRect.width, clippedRect.height);

		// Translate (if it's necessary).
		boolean translation = false;
		if (x != 0 || y != 0) {
			graphics.translate(x, y);
			// The caller's clippedRect is shifted into child coordinates in place and shifted back
			// at the end, so it must not be shared with another thread or kept during this loop.
			clippedRect.x -= x; clippedRect.y -= y;
			translation = true;
		}

		Rect bounds, res;
		Widget child;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			if ((child = (Widget)e.nextElement()).visible && child.shown) {
				if ((bounds = child.getPaddedBounds()).width <= 0 || bounds.height <= 0) {
					continue;
				}
				if (!(res = bounds.intersection(clippedRect)).isEmpty()) {
					child.paintClipped(graphics, res);
				}
			}
		}

		// Undo it.
		if (translation) {
			graphics.translate(-x, -y);
			clippedRect.x += x; clippedRect.y += y;
		}

		// Restore original clip rectangle.
		graphics.setClip(ox, oy, cx, cy);
	}

	/**
	 * <p>Calcula el rectángulo que ocupa el <code>Clip</code> y lo deja almacenado en el
	 * parámetro <i>bounds</i>.
	 * <p>Si el <code>Clip</code> no tiene anchura o altura explícitas, el rectángulo se obtiene
	 * de la unión de los hijos visibles y mostrados; la dimensión explícita, si la hay,
	 * sustituye a la calculada.
	 */
	protected final void computeBounds(Rect bounds) {
		if (width == 0 || height == 0) {
			// Union of the visible children.
			bounds.x = bounds.y = 0;
			bounds.width = bounds.height = 0;

			Rect res;
			Widget child;
			for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
				if ((child = (Widget)e.nextElement()).visible && child.shown) {
					if ((res = child.getPaddedBounds()).width <= 0 || res.height <= 0) {
						continue;
					}
					bounds.union(res);
				}
			}

			// Holds the calculated size.
			if (width == 0) {
				bounds.x += x;
			} else {
				// An explicit dimension overrides the union of children on that axis and is offset
				// by the margin at that index; a dimension left at zero keeps the union shifted by
				// the clip position.
				bounds.x = x + margins[3];
				bounds.width = width;
			}
			if (height == 0) {
				bounds.y += y;
			} else {
				bounds.y = y + margins[0];
				bounds.height = height;
			}
			alignBounds(bounds, anchorX, anchorY);
		} else {
			// User specified.
			super.computeBounds(bounds);
		}
	}

	/**
	 * Sitúa todos los <code>AnimationPlayer</code> del <code>Clip</code> en el frame indicado.
	 * <p>
	 * Si el <code>Clip</code> no tiene anchura o altura explícitas y algún
	 * <code>AnimationPlayer</code> ha cambiado, se repintan el área anterior y la nueva.
	 *
	 * @param frame número del frame destino.
	 */
	public final void gotoFrame(int frame) {
		// Frame changes lock on the owner, so they do not interleave with other code that syncs on
		// the same owner.
		synchronized (owner) {
			if (animations == null) {
				return;
			}

			// Assign the currentFrame identifier.
			currentFrame = frame;
			boolean changed = false;

			// Save the bounds in order to perform a repaintRect().
			Rect bounds = null;
			boolean measure = false;
			// Bounds are taken before the seek so the old area can be repainted; a clip with
			// explicit width and height keeps its size whatever its children do, so it needs no
			// repaint here.
			if (measure = (width == 0 || height == 0)) {
				bounds = getClipBounds();
			}

			// Assign current frame...
			AnimationPlayer anim;
			for (Enumeration e = animations.elements(); e.hasMoreElements(); ) {
				anim = (AnimationPlayer)e.nextElement();
				if (anim.seek(currentFrame)) {
					changed = true;
				}
			}

			// Has been affected some clip? Repaint old and new bounds.
			if (measure && changed) {
				owner.repaintRect(bounds);
				owner.repaintRect(getClipBounds());
			}
		}
	}

	/**
	 * Sitúa la línea de tiempo del <code>Clip</code> en el frame cuyo keyFrame tiene la
	 * etiqueta indicada, sin distinguir mayúsculas de minúsculas.
	 *
	 * @exception ActionException si ningún keyFrame define la etiqueta.
	 *
	 * @see #gotoFrame
	 */
	public final void gotoLabel(String label) throws ActionException {
		// Get key frame by label.
		AnimationPlayer anim;
		KeyFrame keyFrame;
		int index = -1;
		if (animations != null)
		search:
		for (Enumeration e = animations.elements(); e.hasMoreElements(); ) {
			anim = (AnimationPlayer)e.nextElement();
			keyFrame = anim.head;
			// The list is walked for at most keyframeCount nodes. The first matching label in
			// animation order wins, and label must not be null.
			for (int i = 0; i < anim.keyframeCount; i++) {
				if (label.equalsIgnoreCase(keyFrame.label)) {
					index = keyFrame.frame;
					break search;
				}
				keyFrame = keyFrame.next;
			}
		}
		// Change frame to the desired label.
		if (index != -1) {
			gotoFrame(index);
		} else {
	        StringBuffer error = new StringBuffer();
	        error.append("No se encuentra ningún elemento que defina el keyFrame con label \"");
	        error.append(label).append("\" en la linea de tiempo del Clip ");
	        error.append(id != null ? "\"" + id + "\"" : toString());
			throw new ActionException(error.toString());
		}
	}

	/** Pone en marcha la línea de tiempo del <code>Clip</code>. */
	public final void play() {
		// Only the flag changes; the frame stays where it is until something else advances it.
		playing = true;
	}

	/**
	 * Guarda en su colección de propiedades la propiedad arbitraria <code>property</code>
	 * con un valor <code>value</code>.
	 *
	 * @param property propiedad a almacenar.
	 * @param value	valor de la propiedad a almacenar.
	 */
	public final void setProperty(String property, String value) {
		properties.put(property, value);
	}

	/**
	 * Recupera el valor de la propiedad arbitraria <code>property</code>.
	 *
	 * @param property identificador de la propiedad que se desea recuperar.
	 * @param include indica si se debe buscar la propiedad en los <code>Clip</code>s hijos visibles.
	 *
	 * @return cadena de texto que contiene el valor de la propiedad, o <code>null</code>
	 * en caso de no encontrar la propiedad.
	 */
	public final String getProperty(String property, boolean include) {
		String value;

		// Search attribute inside inner clips.
		if (include) {
			Widget child;
			for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
				// Lookup order is visible child clips first, depth-first, then the previous
				// keyframe handlers of visible targets, then this clip's own table; a child's
				// value hides one stored here.
				if ((child = (Widget)e.nextElement()).visible) {
					if (child instanceof Clip) {
						if ((value = ((Clip)child).getProperty(property, true)) != null) {
							return value;
						}
					}
				}
			}
		}

		// Search in the child keyframes.
		if (animations != null) {
			AnimationPlayer anim;
			for (Enumeration e = animations.elements(); e.hasMoreElements(); ) {
				if ((anim = (AnimationPlayer)e.nextElement()).target.visible) {
					if (anim.previous != null) {
						if ((value = (String)anim.previous.handlers.get(property)) != null) {
							return value;
						}
					}
				}
			}
		}

		// Otherwise, look up own object.
		return (String)properties.get(property);
	}

	/**
	 * Añade un nuevo <code>Widget</code> como hijo del <code>Clip</code> actual.
	 *
	 * @param child nuevo <code>Widget</code> hijo.
	 */
	public final void addChild(Widget child) {
		children.addElement(child);

		// Link the child with this clip and its owner.
		child.parent = this;
		// The child takes the owner this clip has at insertion time, so this clip must already
		// have a non-null owner.
		child.owner = this.owner;
		if (child.isFocusable() && child.isEffectivelyVisible()) {
			owner.addFocusable(child);
		}

		// Register the animated clip with the owner.
		Clip clipChild;
		if (child instanceof Clip) {
			if ((clipChild = (Clip)child).animations != null) {
				owner.addTimer(clipChild);
			}
		}

		// Add to the main Clip sequence of frames.
		if (child.animation != null) {
			AnimationPlayer anim = child.animation;
			int length;
			if (animations == null) {
				animations = new Vector();
			}
			animations.addElement(anim);
			// The timeline length is the last keyframe's frame plus one, so a tail at frame 24
			// gives 25. It only grows and never shrinks when children are added.
			if ((length = (anim.tail != null ? anim.tail.frame + 1 : 0)) > keyFrameCount) {
				keyFrameCount = length;
			}
		}
	}

	/**
	 * Busca un <code>Widget</code> en la colección de hijos del <code>Clip</code> a partir de su
	 * propiedad <code>key</code>.
	 *
	 * @param key clave del elemento.
	 *
	 * @return <code>Widget</code> encontrado, o <code>null</code>.
	 */
	public final Widget findChild(String key) {
		Widget child;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			// Key must not be null; the first child with an equal key is returned.
			if (key.equals((child = (Widget)e.nextElement()).key)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Comprueba de forma <i>recursiva</i> si el <code>Clip</code> contiene un <code>Widget</code>.
	 *
	 * @param child <code>Widget</code> que se desea comprobar si está contenido.
	 *
	 * @return <code>true</code> en caso de que el <code>Clip</code> contenga el <code>Widget</code>
	 * <code>child</code>; <code>false</code>, en cualquier otro caso.
	 *
	 * @see #findChild
	 */
	private boolean contains(Widget child) {
		Widget root;
		for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
			// Identity comparison, depth-first through nested clips.
			if ((root = (Widget)e.nextElement()) == child) {
				return true;
			}
			if (root instanceof Clip) {
				if (((Clip)root).contains(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Desplaza el hijo «viewport» del <code>Clip</code> para que el <code>Widget</code>
	 * <code>item</code> quede dentro del área visible. Solo actúa si el <code>Clip</code>
	 * tiene anchura y altura explícitas y el viewport contiene a <code>item</code>.
	 *
	 * @param item <code>Widget</code> que se requiere que aparezca en pantalla.
	 *
	 * @return <code>true</code> si se ha desplazado el viewport.
	 */
	public final boolean scrollIntoView(Widget item) {
		// *** Handle the scroll (in case width or height has an explicit value): ***
		if (width == 0 || height == 0) {
			// Scrolling needs both sizes to be explicit, because the visible area is measured
			// against width and height.
			return false;
		}

		Widget viewport;
		if ((viewport = findChild("viewport")) == null || !(viewport instanceof Clip)) {
			return false;
		}

		Clip viewport2;
		if (!(viewport2 = (Clip)viewport).contains(item)) {
			return false;
		}

		// Add offsets between contents and viewport.
		Rect bounds = item.getPaddedBounds();
		// contains() has already shown that item sits below viewport2, so this walk reaches
		// viewport2 before parent can become null.
		Widget parent = item.parent;
		do {
			// Up to viewport2...
			if (parent == viewport2) {
				break;
			}
			bounds.x += parent.x;
			bounds.y += parent.y;
			parent = parent.parent;
		} while (true);

		// Add viewport x,y position.
		bounds.x += viewport2.x;
		bounds.y += viewport2.y;

		// Perform the 2D scroll.
		boolean change = false;
		if (width > 0) {
			if (bounds.x < 0) {
				viewport2.x -= bounds.x;
				change = true;
			}
			int result;
			// Right edge overflow moves the viewport left by the excess; for example, width 100
			// and an item at x 80, width 40 gives 120, so the viewport moves 20 left. This check
			// runs after the left edge check, so an item wider than the clip ends up aligned on
			// its right edge.
			if ((result = bounds.x + bounds.width) > width) {
				viewport2.x -= result - width;
				change = true;
			}
		}
		if (height > 0) {
			if (bounds.y < 0) {
				viewport2.y -= bounds.y;
				change = true;
			}
			int result;
			if ((result = bounds.y + bounds.height) > height) {
				viewport2.y -= result - height;
				change = true;
			}
		}

		// If finally the state change, perform data update and repaint.
		if (change) {
			viewport2.invalidateLayout();
			owner.repaintNode(this);
			updateScrollBars(viewport2);
			return true;
		}
		return false;
	}

	/**
	 * Ajusta las barras «v-scroll» y «h-scroll» (propias o del contenedor) tras un cambio
	 * en la vista <code>viewport</code>. Si no hay desplazamiento posible, la barra se oculta.
	 *
	 * @param viewport vista desplazada; si es <code>null</code> se usa el hijo «viewport».
	 */
	private void updateScrollBars(Clip viewport) {
		if (viewport == null) {
			Widget w;
			if ((w = findChild("viewport")) == null || !(w instanceof Clip)) {
				return;
			}
			viewport = (Clip)w;
		}
		Rect item = viewport.getPaddedBounds();

		// Setup bar
		int slider, bar, result, externalHeight;
		Widget scrollBar;

		// Setup vertical bar
		if ((scrollBar = findChild("v-scroll")) == null && parent != null) {
			scrollBar = parent.findChild("v-scroll");
		}
		if ( (scrollBar != null && scrollBar instanceof Clip)) {
			Clip vbar = (Clip)scrollBar;
			// Calculate slider position.
			if ((result = item.height - height) <= 0) {
				// Bounds are read before hiding the bar, so the repaint covers the area where it
				// was drawn.
				Rect bounds = vbar.getClipBounds();
				vbar.visible = false;
				owner.repaintRect(bounds);
			} else {
				vbar.visible = true;
				if ((slider = item.y < 0 ? Math.abs(item.y) : 0) > result) {
					slider = result;
				}

				// Slider position as a percentage.
				bar = slider * 100 / result;

				// Size the bar in proportion to the visible part.
				if ((scrollBar = vbar.findChild("v-scroll-bar")) != null) {
					externalHeight = height * 100 / item.height;
					result = StyleParser.parsePercent(externalHeight + "%");
					if (scrollBar.minHeight != result) {
						scrollBar.minHeight = result;
						scrollBar.layout();
					}
				}

				// Position scroll bar.
				vbar.gotoFrame(bar);
			}
		}

		// Setup horizontal bar
		if ((scrollBar = findChild("h-scroll")) == null && parent != null) {
			scrollBar = parent.findChild("h-scroll");
		}
		if (scrollBar != null && scrollBar instanceof Clip) {
			Clip hbar = (Clip)scrollBar;
			// Calculate slider position.
			if ((result = item.width - width) <= 0) {
				Rect bounds = hbar.getClipBounds();
				hbar.visible = false;
				owner.repaintRect(bounds);
			} else {
				hbar.visible = true;
				if ((slider = item.x < 0 ? Math.abs(item.x) : 0) > result) {
					slider = result;
				}

				// Slider position as a percentage.
				bar = slider * 100 / result;

				// Size the bar in proportion to the visible part.
				if ((scrollBar = hbar.findChild("h-scroll-bar")) != null) {
					externalHeight = width * 100 / item.width;
					result = StyleParser.parsePercent(externalHeight + "%");
					if (scrollBar.minWidth != result) {
						scrollBar.minWidth = result;
						scrollBar.layout();
					}
				}

				// Position scroll bar.
				hbar.gotoFrame(bar);
			}
		}
	}

	/**
	 * Libera los recursos ocupados por el <code>Widget</code> y por todos sus
	 * subelementos.
	 */
	public final void reset() {
		super.reset();
		href = actions = null;

		if (properties != null) {
			properties.clear();
			properties = null;
		}

		if (children != null) {
			Widget child;
			// Children are reset before the vector is emptied and set to null. After reset the
			// clip cannot accept children or properties again.
			for (Enumeration e = children.elements(); e.hasMoreElements(); ) {
				(child = (Widget)e.nextElement()).reset();
			}
			children.removeAllElements();
			children = null;
		}
		if (animation != null) {
			animation.release();
			animation = null;
		}
		if (clipLayout != null) {
			clipLayout = null;
		}
		if (animations != null) {
			AnimationPlayer anim;
			for (Enumeration e = animations.elements(); e.hasMoreElements(); ) {
				(anim = (AnimationPlayer)e.nextElement()).release();
			}
			animations.removeAllElements();
			animations = null;
		}
	}

	/**
	 * Desplaza el <code>Clip</code> arrastrable más cercano (él mismo o su primer ascendiente
	 * con <code>dragMode</code>) según los bits 1 (horizontal), 2 (vertical) y
	 * 4 (limitar al contenedor).
	 *
	 * @param dx desplazamiento horizontal.
	 * @param dy desplazamiento vertical.
	 *
	 * @return <code>true</code> si se ha movido algún <code>Clip</code>.
	 */
	public final boolean dragBy(int dx, int dy) {
		Clip clip = this;
		boolean moved = false;

		// Find parent ClipView.
		while (clip.parent != null && clip.dragMode == 0) {
			clip = clip.parent;
		}
		// Old bounds are taken before moving, so the area the clip leaves can be repainted.
		Rect oldBounds = clip.getClipBounds();

		// Horizontal scroll.
		if ((clip.dragMode & 1) == 1 && dx != 0) {
			clip.x += dx;
			moved = true;
			if ((clip.dragMode & 4) == 4) {
				// With bit 4 a smaller clip is held inside the parent, and a larger one must keep
				// covering it. For example, width 50 in 200 gives x in 0..150, and width 300 in
				// 200 gives x in -100..0. This needs a non-null parent.
				int child = clip.getBounds().width;
				int parent = clip.parent.getBounds().width;
				// Check constraint clip found.
				if (child < parent) {
					if (clip.x < 0) {
						clip.x = 0;
					} else
					if (clip.x + child > parent) {
						clip.x = parent - child;
					}
				} else {
					if (clip.x > 0) {
						clip.x = 0;
					} else
					if (clip.x + child < parent) {
						clip.x = parent - child;
					}
				}
			}
		}
		// Vertical scroll.
		if ((clip.dragMode & 2) == 2 && dy != 0) {
			clip.y += dy;
			moved = true;
			if ((clip.dragMode & 4) == 4) {
				int child = clip.getBounds().height;
				int parent = clip.parent.getBounds().height;
				// Check constraint clip found.
				if (child < parent) {
					if (clip.y < 0) {
						clip.y = 0;
					} else
					if (clip.y + child > parent) {
						clip.y = parent - child;
					}
				} else {
					if (clip.y > 0) {
						clip.y = 0;
					} else
			        if (clip.y + child < parent) {
			            clip.y = parent - child;
			        }
				}
			}
		}

		// Do repaint.
		if (moved) {
			// Prepare scrollBars.
			clip.parent.updateScrollBars(clip);

			// Recalculate rect.
			clip.invalidateLayout();
			clip.owner.repaintNode(clip);

			// Repaint drawing area.
			clip.owner.repaintRect(oldBounds);
			return true;
		}
		return false;
	}
}
