/*
 * Runs one loaded document as a tree of widgets under a root Clip, together with a component
 * registry, an ordered list of focusable widgets, a list of timer clips and a property table. A
 * surface must be set before start, which sizes the root to it, runs the init script, lays out the
 * tree and picks the first focus. Named events bubble from the focused widget up through its
 * parents, while pointer presses, drags and releases are resolved against the focusable widgets by
 * stacking order. dispose unloads the registry's components and nulls every collection; after
 * that, fireEvent, activateAt and tickTimers return at once.
 */
package app.media;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DocumentView {
	
	public String name;
	public String baseUrl;
	public String transition;
	public boolean restartFocus;
	public boolean inHistory;
	public boolean errorDocument;
	public String onLoadScript;
	public String onInitScript;
	public String onShowScript;
	public String onHideScript;
	public ComponentRegistry library;
	public Clip rootNode;	
	protected boolean layoutDone;
	
	public boolean loaded;
	private boolean disposed;
	private Vector timers;
	private Vector focusOrder;
	/**
	 * Index into focusOrder of the focused widget, or -1 when nothing has focus.
	 */
	private int focusIndex;
	private Hashtable properties;	
	private MultimediaPlayer surface;
	/**
	 * Bound as properties on the root in the constructor, so a key event that bubbles up from a
	 * widget with no handler of its own ends at one of these document focus actions.
	 */
	private static final String[][] defaultKeys = {
		{ "keydown:1", "document.prevFocus" }, 
		{ "keydown:6", "document.nextFocus" }, 
		{ "keydown:8", "document.linkFocus" }
	};
	/**
	 * Set from dragBy's result in dragAt. While it is true, a release does not activate the
	 * widget, unless the release lands near the press point.
	 */
	private boolean clickPending;
	private int pressX;
	private int pressY;

	public DocumentView() {
		this.restartFocus = false;
	    this.inHistory = true;
	    this.errorDocument = false;
		this.focusIndex = -1;
		this.layoutDone = false;
	    this.clickPending = false;
		this.disposed = false;
		this.library = new ComponentRegistry(this);
		this.rootNode = new Clip();
		this.rootNode.owner = this;
		this.properties = new Hashtable();
		this.focusOrder = new Vector();
		this.timers = new Vector();

		for (int i = 0; i < defaultKeys.length; i++)
			this.rootNode.setProperty(defaultKeys[i][0], defaultKeys[i][1]);
	}

	public final void setSurface(MultimediaPlayer surface) {
		this.surface = surface;
	}

	/**
	 * setSurface must have been called first, because the surface's size is read at once.
	 * focusIndex restores an earlier focus: with restartFocus false and an argument of 3,
	 * focusAt(3) runs; with -1 or restartFocus, the first focusable gets focus. No initial focus
	 * is set on touch screens.
	 */
	public final void start(int focusIndex) throws ActionException {
		this.rootNode.width = this.surface.getWidth();
		this.rootNode.height = this.surface.getHeight();
		// An error document needs a node with id errorClip, because the result of findNode is used
		// without a null check.
		if (this.errorDocument)
			this.findNode("errorClip").visible = false;
		if (this.onInitScript != null) {
			// An AppException from the init script is caught here, so layout and focus still run.
			try { ActionEvaluator.evaluate(this.onInitScript, this); }
			catch (AppException ex) { /* a failing load script does not stop the document */ }
		}
		
		this.rootNode.layout();
		if (this.focusOrder.size() > 0 && !this.surface.isTouchScreen) {
			if (this.restartFocus || focusIndex == -1) 
				this.focusAt(0, true);
			else 
				this.focusAt(focusIndex, true);
		}
		
		this.loaded = true;
		this.layoutDone = true;
	}
	
	public final void addNode(Widget node) {
		this.rootNode.addChild(node);
	}

	public final void addFocusable(Widget widget) {
		// Duplicates are ignored, and the order of the first additions is the order that focusNext
		// and focusPrevious walk.
		if (!this.focusOrder.contains(widget))
			this.focusOrder.addElement(widget);
	}

	public final void addTimer(Clip timer) {
		this.timers.addElement(timer);
	}

    public final Widget findNode(String id) {
		return findNodeIn(id, this.rootNode);
	}

	/**
	 * Searches depth first: each child is compared before its own subtree, and an earlier
	 * sibling's whole subtree comes before a later sibling. The first match wins, and the
	 * container itself is never compared.
	 */
	private Widget findNodeIn(String id, Clip container) {
		Enumeration e = container.children.elements();
		Widget node;
		while (e.hasMoreElements()) {
			if (id.equals((node = (Widget)e.nextElement()).id))
				return node;
			Widget node2;
			if (node instanceof Clip && (node2 = this.findNodeIn(id, (Clip)node)) != null)
				return node2;
		}
		return null;
	}

	/**
	 * Starts from the focused widget, or from the root when nothing has focus, so the event
	 * bubbles from there.
	 */
	public final boolean fireEvent(String eventName) throws ActionException {
		if (this.disposed)
			return false;
		Widget node;
		if (this.focusIndex == -1)
			node = this.rootNode;
		else
			node = (Widget)this.focusOrder.elementAt(this.focusIndex);
		return activateNode(eventName, node);
	}
    
	public final boolean activateAt(String eventName, int x, int y) throws ActionException {
        if (this.disposed)
            return false;
		Rect region = new Rect(x, y, 1, 1);
		return this.activateInArea(eventName, region, this.rootNode);		
	}

    /**
     * Children are tried in reverse so the last-added child gets the first chance. Only Clips
     * handle events. A Clip falls back to its own property only when none of its hit children
     * handled the event, and the result of the evaluation is returned.
     */
    private boolean activateInArea(String eventName, Rect region, Widget container) throws ActionException {
        if (container instanceof Clip) {
            Clip box;
			Widget node;
			Vector children = (box = (Clip)container).children;
			Rect bounds;
			// topmost children first
			for (int i = children.size() - 1; i >= 0; i--) {
				node = (Widget)children.elementAt(i);
				if ((bounds = node.getClipBounds()) != null && bounds.intersects(region)) {
					if (this.activateInArea(eventName, region, node)) {
	                    return true;
					}
				}
			}
            if ((eventName = box.getProperty(eventName, false)) != null) {
                return ActionEvaluator.evaluate(eventName, box);
			}
		}
		return false;
	}

	/**
	 * Walks from node up through its parents until a Clip has a property for eventName. Non-Clip
	 * nodes are passed over, but their parents are still checked. Returns true as soon as an
	 * action runs, whatever the action evaluates to, and false if the root is passed with no
	 * match.
	 */
	private boolean activateNode(String eventName, Widget node) throws ActionException {
		String actionProp = null;
		Widget parent;
		for (;;) {
			if (node instanceof Clip) {
				actionProp = ((Clip)node).getProperty(eventName, true);
			}
			if (actionProp == null) {
				if ((parent = node.parent) == null) {
					break;
				}
				node = parent;
			}
			else {
				ActionEvaluator.evaluate(actionProp, node);
				return true;
			}
		}
		return false;
	}

    /**
     * Synchronized like paint, so a frame change cannot interleave with painting. Each visible,
     * playing timer moves one frame and wraps at the end: with keyFrameCount 4 and currentFrame 3,
     * it goes to frame 0.
     */
    public final synchronized void tickTimers() {
        if (this.timers == null || this.disposed) {
			return;
		}
        Clip clip;
        for (Enumeration e = this.timers.elements(); e.hasMoreElements(); ) {
            if ((clip = (Clip)e.nextElement()).isEffectivelyVisible() && clip.playing) {
                clip.gotoFrame(clip.currentFrame < clip.keyFrameCount - 1 ? clip.currentFrame + 1 : 0);
            }
        }
    }

	/**
	 * Any actions run first. Navigation happens only when there are no actions or the actions
	 * return true.
	 */
	public final void followFocusedLink() throws ActionException {
		if (this.focusIndex == -1) {
			return;
		}
		Widget node;
		if (!((node = (Widget)this.focusOrder.elementAt(this.focusIndex)) instanceof Clip)) {
			return;
		}
		Clip linkClip = (Clip)node;
		boolean test = true;
		if (linkClip.actions != null) {
			test = ActionEvaluator.evaluate(linkClip.actions, linkClip);
		}
		if (test && linkClip.href != null) {
			this.surface.navigate(linkClip.href);
		}
	}

	/**
	 * With no focus, element 0 is the first candidate, and focusIndex is set to -1 so the later
	 * comparisons and focusAt do not mistake it for the current focus. Otherwise, a nextFocus id
	 * jumps to that widget, and without one the index moves forward by one. The walk goes on while
	 * the candidate is hidden or disabled. For example, with [a, b, c], a focused and b hidden, b
	 * is skipped and focus goes to c.
	 */
	public final void focusNext() throws ActionException {
		if (this.focusOrder.size() <= 0) {
			return;
		}

		boolean clipFound = false;
		if (this.focusIndex < 0) {
			this.focusIndex = 0;
			clipFound = true;
		}
		
		int lastFocusIndex;
		Widget current = (Widget)this.focusOrder.elementAt(lastFocusIndex = this.focusIndex); 
		Widget nextClip;
		do {
			if (clipFound) {
				nextClip = current;
				clipFound = false;
				this.focusIndex = -1;
			} else {
				nextClip = null;
				Enumeration enun;
				int i;
				if (current.nextFocus != null)
					for (enun = this.focusOrder.elements(), i = 0; enun.hasMoreElements(); i++) {
						nextClip = (Widget)enun.nextElement();
						if (current.nextFocus.equals(nextClip.id)) {
							lastFocusIndex = i;
							break;
						}
					}	
				// A failed search leaves nextClip holding the last element scanned, so it is
				// cleared here so that the sequential step is used.
				if (nextClip != null && !current.nextFocus.equals(nextClip.id)) nextClip = null;
				
				if (nextClip == null) {
					// The walk stops at the end of the list without wrapping, and the focus stays
					// as it was.
					if (lastFocusIndex >= this.focusOrder.size() - 1) return;
					nextClip = (Widget)this.focusOrder.elementAt(++lastFocusIndex);
				}
				// Coming back to the widget that already has focus, for example through a cycle of
				// nextFocus links, ends the walk.
				if (lastFocusIndex == this.focusIndex)
					return;				
			}
			current = nextClip;
		} while (!(nextClip.visible) || nextClip.disabled);
		
		if (lastFocusIndex != this.focusIndex)
        	this.focusAt(lastFocusIndex, true);
	}

	/**
	 * Mirrors focusNext with prevFocus, stepping backwards and stopping at index 0. With no focus,
	 * the walk still starts at element 0, not at the last element.
	 */
	public final void focusPrevious() throws ActionException {
		if (this.focusOrder.size() <= 0)
			return;

		boolean clipFound = false;
		if (this.focusIndex < 0) {
			this.focusIndex = 0;
			clipFound = true;
		}

		int lastFocusIndex;
		Widget current = (Widget)this.focusOrder.elementAt(lastFocusIndex = this.focusIndex);
		Widget nextClip;
		do {
			if (clipFound) {
				nextClip = current;
				clipFound = false;
				this.focusIndex = -1;
			} else {
				nextClip = null;
				Enumeration enun;
				int i;
				if (current.prevFocus != null)
					for (enun = this.focusOrder.elements(), i = 0; enun.hasMoreElements(); i++) {
						nextClip = (Widget)enun.nextElement();
						if (current.prevFocus.equals(nextClip.id)) {
							lastFocusIndex = i;
							break;
						}
					}
				if (nextClip != null && !current.prevFocus.equals(nextClip.id)) nextClip = null;

				if (nextClip == null) {
					if (lastFocusIndex <= 0) return;
					nextClip = (Widget)this.focusOrder.elementAt(--lastFocusIndex);
				}
				if (lastFocusIndex == this.focusIndex)
					return;
			}
			current = nextClip;
		} while (!(nextClip.visible) || nextClip.disabled);
		
		if (lastFocusIndex != this.focusIndex)
        	this.focusAt(lastFocusIndex, true);		
	}

    /**
     * Focuses the first focusable widget whose id matches, without checking visibility. An unknown
     * id leaves the focus unchanged.
     */
    public final void focusNode(String nodeName) throws ActionException {
        if (this.focusOrder.size() <= 0 || nodeName == null)
            return;
		
		int index = -1;
		int i = 0;
		for (Enumeration e = this.focusOrder.elements(); e.hasMoreElements(); i++) {
			if (nodeName.equals(((Widget)e.nextElement()).id)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			this.focusAt(index, true);
		}
    }

	/**
	 * The old widget is blurred before the new one gets focus, so at most one widget in focusOrder
	 * holds focus this way. The upward walk skips any viewport whose parent Clip has scrollToFocus
	 * off and keeps climbing, and it scrolls only at the first qualifying viewport.
	 */
	private void focusAt(int index, boolean calcScroll) throws ActionException {
		if (this.focusOrder.size() <= 0 || index == this.focusIndex) {
			return;
		}
		if (this.focusIndex != -1) {
			((Widget)this.focusOrder.elementAt(this.focusIndex)).blur(true);
		}
		Widget widget = (Widget)this.focusOrder.elementAt(index);
		widget.setFocused(true);
		this.focusIndex = index;
		Widget focused = widget;
		Clip viewportParent;
		// scroll the clip holding the nearest enclosing viewport so the focused widget is shown
		for (widget = widget.parent; widget != null; widget = widget.parent) {
			if ("viewport".equals(widget.key) && (viewportParent = widget.parent) != null && viewportParent.scrollToFocus) {
				viewportParent.scrollIntoView(focused);
				return;
			}
		}
	}

    /**
     * Runs the focused widget's focusBackHandler and repaints it, then sets the focused flag
     * directly rather than through setFocused.
     */
    public final void focusBack(boolean ignoreLabel) throws ActionException {
        if (this.focusOrder.size() <= 0 || this.focusIndex == -1)
            return;
		
        Widget widget = (Widget)this.focusOrder.elementAt(this.focusIndex);
        if (widget.focusBackHandler != null)
            ActionEvaluator.evaluate(widget.focusBackHandler, widget);
        widget.owner.repaintNode(widget);
        widget.focused = true;
    }
	
	/**
	 * Synchronized with tickTimers and paintArea, so frames do not change in the middle of a
	 * paint.
	 */
	public final synchronized void paint(GraphicsContext g) {
        this.rootNode.paint(g);		
	}

	public final synchronized void paintArea(GraphicsContext g, Rect region) {
        this.rootNode.paintClipped(g, region);
	}

	/**
	 * Does nothing once the surface has been cleared by dispose or reset.
	 */
	public final void repaintNode(Widget node) {
    	if (this.surface != null)
			this.surface.invalidate(node);
	}
    
    public final void repaintRect(Rect bounds) {
    	if (this.surface != null)
    		this.surface.addDirtyArea(bounds);
    }

	/**
	 * Only a focused InputWidget receives keys. Its return value says whether it handled the key,
	 * and the method returns false in every other case.
	 */
	public final boolean forwardKeyPress(int keyCode) {
		Widget widget;
		if (this.focusIndex != -1) {
			if ((widget = (Widget)this.focusOrder.elementAt(this.focusIndex)) instanceof InputWidget) {
				return ((InputWidget)widget).onKeyPressed(keyCode);
			}
		}
		return false;
	}
    
    /**
     * Considers only focusable widgets that are visible, enabled and not fully transparent. The
     * first InputWidget hit, in focus order, is returned at once. When several Clips are hit,
     * compareStacking keeps the uppermost one.
     */
    private Widget findNodeAt(int x, int y) {
        Rect rect = new Rect(x, y, 1, 1);
        Vector hitNodes = new Vector();
        Enumeration e = this.focusOrder.elements();
        Rect bounds;
        Widget widget;
        while (e.hasMoreElements()) {
        	widget = (Widget)e.nextElement();
            bounds = widget.getClipBounds();
            if (widget.alpha == 0 || widget.disabled || !widget.visible) {
                   continue;
            }
            if (widget instanceof Clip && bounds != null && bounds.intersects(rect)) {
            	hitNodes.addElement(widget);
            } else if (widget instanceof InputWidget && bounds != null && bounds.intersects(rect)) {
            	return widget;
            }
        }
        switch (hitNodes.size()) {
        case 0:
        	return null;

        case 1:
        	return (Widget)hitNodes.elementAt(0);
        }
        Clip node = (Clip)hitNodes.elementAt(0);
        for (int z = 1; z < hitNodes.size(); z++) {
            Clip next = (Clip)hitNodes.elementAt(z);
            node = (compareStacking(node, next) < 0) ? node : next;
        }
        return node;
    }

    // negative when a is stacked above b, positive when below, 0 when unrelated
    private static short compareStacking(Clip a, Clip b) {
        Widget nodeA;
        Widget nodeB;
        for (nodeA = a; nodeA.parent != null; nodeA = nodeA.parent) {
            for (nodeB = b; nodeB.parent != null; nodeB = nodeB.parent) {
                if (nodeA.parent == nodeB)
                    return -1;
                if (nodeB.parent == nodeA)
                    return 1;
                if (nodeA.parent == nodeB.parent) {
                    if (nodeA.parent.children.indexOf(nodeA) > nodeB.parent.children.indexOf(nodeB))
                        return -1;
                    return 1;
                }
            }
        }
        return 0;
    }

	/**
	 * Records the press point for releaseAt and clears any pending drag. The hit widget is set
	 * focused, and every other focusable is blurred. InputWidgets are left alone, so a focused
	 * text input keeps its state. Returns true only when the hit widget was not already focused,
	 * and focusIndex is not changed.
	 */
	public final boolean pressAt(int x, int y) throws ActionException {
        this.clickPending = false;
        this.pressX = x;
        this.pressY = y;
        boolean rendered = false;
        Widget node = this.findNodeAt(x, y);
		Enumeration e = this.focusOrder.elements();
		Widget next;
		while (e.hasMoreElements()) {
			next = (Widget)e.nextElement();
			if (next instanceof InputWidget)
				continue;
			if (next == node) {
				if (!next.focused) {
					next.setFocused(false);
					rendered = true;
				}
			} else if (next.focused)
				next.blur(false);
		}
		return rendered;
	}

	public final boolean releaseAt(int x, int y) throws ActionException {
		Widget node = findNodeAt(x, y);
		if (node == null)
			return false;
		if (this.clickPending) {
			int dx = Math.abs(this.pressX - x);
			int dy = Math.abs(this.pressY - y);
			// Release tolerance is one twentieth of the surface size. On a 240x320 surface the
			// limits are 12 and 16, so a press at (100,100) and a release at (110,110) still
			// counts as a click.
			if (dx < this.surface.getWidth() / 20 && dy < this.surface.getHeight() / 20) {
				this.clickPending = false;
			}
		}
		// A Clip hit always returns true when it activates, even when it has no actions or href.
		if (node instanceof Clip) {
			if (node.focused) 
				node.blur(false);
			if (!this.clickPending) {
				Clip clip = (Clip)node;
				boolean test = true;
				if (clip.actions != null) {
					test = ActionEvaluator.evaluate(clip.actions, clip);
				}
				if (test && clip.href != null) {
					this.surface.navigate(clip.href);
				}
				return true;
			}
		} else if (node instanceof InputWidget) {
			// A tap on an InputWidget toggles its focus. Unfocusing returns false and leaves
			// focusIndex at -1, while focusing blurs the previous widget and takes the widget's
			// index in focusOrder.
			if (!this.clickPending) {
				if (node.focused) {
					node.blur(true);
					this.focusIndex = -1;
				} else {
					if (this.focusIndex >= 0)
						((Widget)this.focusOrder.elementAt(this.focusIndex)).blur(true);
					this.focusIndex = this.focusOrder.indexOf(node);
					node.setFocused(true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Highlights the widget under the pointer the same way pressAt does. That widget also gets
	 * dragBy, and its result decides whether the next release is treated as a drag instead of a
	 * click.
	 */
	public final boolean dragAt(int x, int y, int dx, int dy) throws ActionException {
	    Widget node = this.findNodeAt(x, y);
	    boolean rendered = false;
	    Widget next;
	    Enumeration e = this.focusOrder.elements();
	    while (e.hasMoreElements()) {
	    	next = (Widget)e.nextElement();
	        if (!(next instanceof InputWidget)) {
				if (next == node) {
					if (!next.focused) {
						next.setFocused(false);
						rendered = true;
					}
				} else if (next.focused) {
					next.blur(false);
				}
	        }
	        if (next == node) {
	            this.clickPending = next.dragBy(dx, dy);
	        }
	    }
	    return rendered;
	}

	public final boolean forwardKeyUp(int keyCode) {
		Widget widget;
		if (this.focusIndex != -1) {
			if ((widget = (Widget)this.focusOrder.elementAt(this.focusIndex)) instanceof InputWidget) {
				return ((InputWidget)widget).onKeyReleased(keyCode);
			}
		}
		return false;
	}
	
	public final boolean forwardKeyDown(int keyCode) {
		Widget widget;
		if (this.focusIndex != -1) {
			if ((widget = (Widget)this.focusOrder.elementAt(this.focusIndex)) instanceof InputWidget) {
				return ((InputWidget)widget).onKeyHeld(keyCode);
			}
		}
		return false;
	}

    /**
     * Also drops name, baseUrl and transition. The surface has already been cleared by dispose.
     */
    public final void reset() {
		this.dispose();
        this.name = this.baseUrl = this.transition = null;
        this.surface = null;
	}

	/**
	 * Can be called more than once, because each step checks for null. Afterwards, methods such as
	 * setProperty, focusNext or start must not be called, because the collections they use are
	 * gone.
	 */
	public final void dispose() {
		this.disposed = true;
		this.loaded = false;

		if (this.library != null) {
			if (this.library.components != null) {
				for (Enumeration e = this.library.components.keys(); e.hasMoreElements(); )
					((Resource)this.library.components.get(e.nextElement())).unload();	
				this.library.components.clear();
				this.library.components = null;
			}
			this.library = null;
		}

		if (this.rootNode != null) this.rootNode.reset();
		this.rootNode = null;
		if (this.properties != null) this.properties.clear();
		this.properties = null;
		if (this.timers != null) this.timers.removeAllElements();
		this.timers = null;
		if (this.focusOrder != null) this.focusOrder.removeAllElements();
		this.focusOrder = null;
		this.surface = null;
	}

	public final void setProperty(String key, Object value) {
		// Hashtable throws NullPointerException for a null key or value.
		this.properties.put(key, value);
	}

	public final Object getProperty(String key) {
		return this.properties.get(key);
	}

	public final Clip getRootNode() {
		return this.rootNode;
	}

	public final MultimediaPlayer getSurface() {
		return this.surface;
	}

	/**
	 * Returns -1 when nothing has focus.
	 */
	public final int getFocusIndex() {
		return this.focusIndex;
	}

	public final boolean isDisposed() {
		return this.disposed;
	}

}
