/*
 * Base for an item whose payload is fetched or supplied as bytes and then handed to the subclass
 * through setData, with getContentType choosing the MIME type or parser. load resolves the given
 * URL against this.url, runs a DocumentLoader task that skips storing when the item is not
 * cacheable, and passes the result on. A task error is rethrown as a LoadException or IOException,
 * and any other kind is wrapped in a LoadException. loadBytes parses bytes already in hand and,
 * for cacheable items, also stores the raw bytes in the shared cache.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class Resource
{
	private static CacheManager cache = CacheManager.getInstance();
	private static DocumentLoader loader = DocumentLoader.getInstance();

	public String basePath;
	public String url;
	public String fileName;
	public boolean cacheable;
	public boolean loaded = false;

	public Resource(ComponentRegistry registry)
	{
	}

	public void load(String url) throws IOException, LoadException
	{
		String uri;
		LoadTask task;
		Throwable err;

		uri = UrlUtils.resolve(this.url, url);
		task = loader.newRequest(uri);
		task.setNoStore(!cacheable);
		task.setMimeType(getContentType());
		task.schedule();

		// A task that neither completed nor recorded an error leaves loaded false and throws
		// nothing.
		if (task.isCompleted())
		{
			setData(task.getResult());
			loaded = true;
			task.cancel();
		}
		else
		{
			err = task.getError();
			task.cancel();

			if (err != null)
			{
				if (err instanceof LoadException)
					throw (LoadException)err;

				if (err instanceof IOException)
					throw (IOException)err;

				throw new LoadException("Error de carga: " + err.getMessage(), err);
			}
		}
	}

	public final void loadBytes(byte[] data, String url) throws IOException, LoadException
	{
		String uri;
		StreamReader parser;
		Object result;

		uri = UrlUtils.resolve(this.url, url);

		// With no parser registered for the content type, the raw byte array itself becomes the
		// data.
		if ((parser = DocumentLoader.getParser(getContentType())) == null)
			result = data;
		else
			result = parser.read(new ByteArrayInputStream(data), null);

		setData(result);
		loaded = true;

		if (!cacheable)
			return;

		try
		{
			// Storage failures are ignored, because the data is already set and loaded is true.
			cache.store(uri, fileName, null, null, data);
		}
		catch (ChainedException e)
		{
		}
	}

	public void unload()
	{
		this.basePath = null;
		this.url = null;
	}

	protected abstract void setData(Object data);

	protected abstract String getContentType();
}
