/*
 * Links a document view and an optional image into a chain through parent and next, with a depth
 * and frozen flag. restore posts a LoadEvent for the owner's current URL at the view's focus
 * index, releaseMemory disposes the view, and the item counts as valid while its view is
 * undisposed or its image remains.
 */
package app.media;

import javax.microedition.lcdui.Image;

final class ListItem
{
	DocumentView	model;
	Image	image;

	ListItem	parent;
	ListItem	next;
	boolean	frozen;
	int	depth;

	private final MultimediaPlayer	owner;

	ListItem(MultimediaPlayer owner, DocumentView model)
	{
		this.owner = owner;
		this.model = model;
	}

	final void restore()
	{
		LoadEvent task;

		task = new LoadEvent(owner.currentUrl, model.getFocusIndex(), 4);
		owner.postEvent(task);
	}

	final void releaseMemory()
	{
		model.dispose();
		Runtime.getRuntime().gc();
	}

	final boolean isValid()
	{
		if (model.isDisposed() && image == null)
			return false;

		return true;
	}
}
