/*
 * Drives a widget through a linked chain of keyframes, one frame number per seek call. A seek to
 * the frame right after the last one uses the cached previous and next keyframes; any other frame
 * walks the chain from head to find the first keyframe at or after it. applyKeyframe copies a
 * keyframe's set values onto the widget and records the origin and per-property deltas toward the
 * following keyframe. interpolate then eases from that origin, so applyKeyframe must have run for
 * the current segment before interpolating. Any change triggers a repaint of the old and new
 * areas.
 */
package app.media;

/**
 * Plays keyframe animations on a widget. The keyframe last applied
 * and the one following it are kept, and the widget's values are
 * interpolated between them.
 */
public final
class AnimationPlayer {

	Widget target;
	
	/**
	 * The head of the keyframe chain, linked through next and previous; seek searches from here.
	 */
	KeyFrame head;
	KeyFrame tail;
	/**
	 * previous is the keyframe last applied and next is the one after it. Both are set by
	 * applyKeyframe or by seek's gap branch.
	 */
	KeyFrame previous;
	KeyFrame next;
	int keyframeCount;
	
	/**
	 * Starting at -1 makes a first seek to frame 0 take the sequential path.
	 */
	int lastFrame;
	
	/**
	 * deltas holds each property's change and the frame span to the next tweened keyframe; origin
	 * holds the widget values right after a keyframe is applied. applyKeyframe writes both and
	 * interpolate reads them.
	 */
	private TweenValues deltas, origin;
	
	public
	AnimationPlayer( Widget target ) {
		this.target = target;
		lastFrame = -1;
		this.deltas = new TweenValues();
		this.origin = new TweenValues();
	}
	
	public
	boolean seek( int frame ) {
		boolean changes = false;
		// Captured before anything changes so the area the widget used to cover is repainted even
		// after it moves or shrinks.
		Rect dirty = target.getClipBounds();

		if ( frame == lastFrame + 1 ) {
			if ( next == null ) {
				// Past the final keyframe, the widget is hidden only on the frame right after that
				// keyframe was reached.
				if ( previous.frame == lastFrame ) {
					target.visible = false;
					changes = true;
				}
			}
			else if ( frame == next.frame ) {
				// A missing or breakup predecessor means the widget was hidden in the gap, so it
				// is shown again on reaching this keyframe.
				if ( previous == null ||
					 previous.breakup		) {
						target.visible = true;
						changes = true;
				}
				if ( applyKeyframe( next, true ) && !changes ) {
					changes = true;
				}
			}
			else if ( previous != null	&&
					  next.tween != 0 ) {
				changes = interpolate( previous, next, frame );
			}
		}
		else {
			// Stops at the first keyframe whose frame is at or after the target, e.g. keyframes 0,
			// 10, 20 and seek 15 stop at 20.
			KeyFrame keyframe = head;
			while ( keyframe != null ) {
				if ( frame > keyframe.frame ) {
					keyframe = keyframe.next;
				}
				else {
					break;
				}
			}
			
			if ( keyframe == null ) {
				if ( target.visible ) {
					target.visible = false;
					changes = true;
				}
			}
			else if ( keyframe.frame == frame ) {
				if ( !target.visible ) {
					target.visible = true;
					changes = true;
				}
				// Actions run only when the frame differs from lastFrame, so seeking the same
				// frame again does not repeat them.
				if ( applyKeyframe( keyframe, frame != lastFrame ) && !changes ) {
					changes = true;
				}
			}
			else if ( keyframe.previous == null || keyframe.previous.breakup ) {
				if ( target.visible ) {
					target.visible = false;
					changes = true;
				}
				previous = keyframe.previous;
				next = keyframe;
			}
			else {
				if ( !target.visible ) {
					target.visible = true;
					changes = true;
				}
				// The preceding keyframe is applied without actions to rebuild origin and deltas.
				// For example, keyframes 10 (x=0) and 20 (x=100) with linear tween, seeking 15
				// gives x = 0 + 100*5/10 = 50.
				if ( applyKeyframe( keyframe.previous, false ) && !changes ) {
					changes = true;
				}
				if ( next != null	&&
					 next.tween != 0 ) {
						if( interpolate( previous, next, frame ) &&
							!changes ) {
								changes = true;
						}
				}
			}
		}
		
		// Repaints the old rectangle, invalidates layout, then repaints the node at its new
		// bounds.
		if ( changes && target.owner != null ) {
			target.owner.repaintRect( dirty );
			target.invalidateLayout();
			target.owner.repaintNode( target );
		}
		lastFrame = frame;
		return changes;
	}
	
	/**
	 * Integer.MIN_VALUE marks a property the keyframe leaves unset. Deltas are measured from the
	 * values just applied and stay zero unless the following keyframe tweens. An ActionException
	 * from the actions is dropped, and previous/next still advance.
	 */
	private
	boolean applyKeyframe( KeyFrame keyframe, boolean script ) {
		boolean changes = false;
		
		keyframe.resolveBounds( target );
		
		if ( keyframe.x != Integer.MIN_VALUE ) {
			target.x = keyframe.x;
			changes = true;
		}
		if ( keyframe.y != Integer.MIN_VALUE ) {
			target.y = keyframe.y;
			changes = true;
		}
		if ( keyframe.resolvedWidth != Integer.MIN_VALUE ) {
			target.width = keyframe.resolvedWidth;
			changes = true;
		}
		if ( keyframe.resolvedHeight != Integer.MIN_VALUE ) {
			target.height = keyframe.resolvedHeight;
			changes = true;
		}
		if ( keyframe.alpha != Integer.MIN_VALUE ) {
			target.setAlpha( keyframe.alpha );
			changes = true;
		}
		if ( keyframe.visibility != Integer.MIN_VALUE ) {
			target.setShown( keyframe.visibility == 1 );
			changes = true;
		}
		
		deltas.frames = 0;
		deltas.x = 0;
		deltas.y = 0;
		deltas.width = 0;
		deltas.height = 0;
		deltas.alpha = 0;
		// Origin is read after this keyframe's values are applied, so easing starts from what is
		// now on screen.
		origin.x = target.x;
		origin.y = target.y;
		origin.width = target.width;
		origin.height = target.height;
		origin.alpha = target.resolveAlpha();
		
		KeyFrame following = keyframe.next;
		if ( following != null && following.tween != 0 ) {
			following.resolveBounds( target );
			// The tween's duration in frames, used as the easing denominator.
			deltas.frames = following.frame - keyframe.frame;
			
			if ( following.x != Integer.MIN_VALUE ) {
				deltas.x = following.x - this.target.x;
			}
			if ( following.y != Integer.MIN_VALUE ) {
				deltas.y = following.y - this.target.y;
			}
			if ( following.resolvedWidth != Integer.MIN_VALUE ) {
				deltas.width = following.resolvedWidth - target.width;
			}
			if ( following.resolvedHeight != Integer.MIN_VALUE ) {
				deltas.height = following.resolvedHeight -
								target.height;
			}
			if ( following.alpha != Integer.MIN_VALUE ) {
				deltas.alpha = following.alpha - target.resolveAlpha();
			}
		}
		
		if ( script && keyframe.actions != null ) {
			try {
				ActionEvaluator.evaluate( keyframe.actions, target.parent );
			}
			catch ( ActionException e ) {
			}
		}
		
		previous = keyframe;
		next = keyframe.next;
		
		return changes;
	}
	
	private
	boolean interpolate(
		KeyFrame from, KeyFrame to, int frame
	) {
		boolean hasChanges =false;
		// Frames elapsed since the from keyframe. The easing curve comes from the to keyframe, and
		// only properties with a nonzero delta are touched.
		int elapsed = frame - from.frame;
		
		if ( deltas.x != 0 ) {
			target.x = easeValue(
				to.tween, elapsed, origin.x, deltas.x, deltas.frames
			);
			hasChanges = true;
		}
		if ( deltas.y != 0 ) {
			target.y = easeValue(
				to.tween, elapsed, origin.y, deltas.y, deltas.frames
			);
			hasChanges = true;
		}
		if ( deltas.width != 0 ) {
			target.width = easeValue(
				to.tween, elapsed, origin.width, deltas.width, deltas.frames
			);
			hasChanges = true;
		}
		if ( deltas.height != 0 ) {
			target.height = easeValue(
				to.tween, elapsed, origin.height, deltas.height, deltas.frames
			);
			hasChanges = true;
		}
		if ( deltas.alpha != 0 ) {
			target.setAlpha( easeValue(
				to.tween, elapsed, origin.alpha, deltas.alpha, deltas.frames
			));
			hasChanges = true;
		}
		return hasChanges;
	}
	
	/*
	 * Easing curves: 1 linear, 2-5 ease in (quadratic to quintic),
	 * 6-9 ease out, 10-13 ease in and out.
	 */
	private
	static int easeValue(
		int easing, int elapsed, int start, int change, int duration
	) {
		// An easing number outside 1 to 13 yields 0. Cases 7 to 9 subtract duration from elapsed
		// and add change back, so elapsed equal to duration lands on start plus change. Case 6
		// with start 0, change 100, duration 10, elapsed 5 gives 0 - 100*(25-100)/100 = 75.
		int retVal = 0;
		switch ( easing ) {
		case 1:
			retVal = start + (change * elapsed) / duration;
			break;
		case 2:
			retVal = start + (change * elapsed * elapsed) / (duration * duration);
			break;
		case 3:
			retVal = start + (change * elapsed * elapsed * elapsed) / (duration * duration * duration);
			break;
		case 4:
			// Long arithmetic is used because fifth powers leave int range quickly, e.g. 200^5 =
			// 3.2e11.
			retVal = start + (int) ((long) change * elapsed * elapsed * elapsed * elapsed / ((long) duration * duration * duration * duration));
			break;
		case 5:
			retVal = start + (int) ((long) change * elapsed * elapsed * elapsed * elapsed * elapsed / ((long) duration * duration * duration * duration * duration));
			break;
		case 6:
			retVal = start - (change * (elapsed * elapsed - 2 * duration * elapsed)) / (duration * duration);
			break;
		case 7:
			retVal = start + (change * ((elapsed -= duration) * elapsed * elapsed) / (duration * duration * duration)) + change;
			break;
		case 8:
			retVal = start - (int) ((long) change * ((long) (elapsed -= duration) * elapsed * elapsed * elapsed) / ((long) duration * duration * duration * duration)) + change;
			break;
		case 9:
			retVal = start + (int) ((long) change * ((long) (elapsed -= duration) * elapsed * elapsed * elapsed * elapsed) / ((long) duration * duration * duration * duration * duration)) + change;
			break;
		case 10: {
				// Time is doubled so the first half eases in and the second half eases out;
				// elapsed 5 of 10 gives t = 1.0, so case 10 takes the second branch with t = 0 and
				// returns start + change/2.
				double t = 2.0 * elapsed / duration;
				if ( t < 1.0 ) {
					retVal = (int) (
						change / 2.0 * t * t + start
					);
				}
				else {
					t = t - 1.0;
					retVal = (int) (
						-change / 2.0 * (t * (t - 2.0) - 1.0) + start
					);
				}
			}
			break;
		case 11: {
				double t = 2.0 * elapsed / duration;
				if ( t < 1.0 ) {
					retVal = (int) (change / 2.0 * t * t * t + start);
				}
				else {
					t -= 2.0;
					retVal = (int) (change / 2.0 * (t * t * t + 2.0) + start);
				}
			}
			break;
		case 12: {
				double t = 2.0 * elapsed / duration;
				if ( t < 1.0 ) {
					retVal = (int) (change / 2.0 * t * t * t * t + start);
				}
				else {
					t = t - 2.0;
					retVal = (int) (
						-change / 2.0 * (t * t * t * t - 2.0) + start
					);
				}
			}
			break;
		case 13: {
				double t = 2.0 * elapsed / duration;
				if ( t < 1.0 ) {
					retVal = (int) (change / 2.0 * t * t * t * t * t + start);
				}
				else {
					t -= 2.0;
					retVal = (int) (change / 2.0 * (t * t * t * t * t + 2.0) + start);
				}
			}
			break;
		}
		return retVal;
	}
	
	public
	void release() {
		// The chain is cleared through head before the reference is dropped, along with the cached
		// pointers and deltas.
		if ( this.head != null ) {
			this.head.clear();
			this.head = null;
		}
		this.tail = null;
		this.previous = null;
		this.next = null;
		this.deltas = null;
	}
}
