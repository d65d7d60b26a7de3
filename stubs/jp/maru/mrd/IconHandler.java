package jp.maru.mrd;

/**
 * Stand-in for the icon-ad loader's callbacks.
 */
public interface IconHandler<T> {

	void iconLoaderClearContent(IconLoader<T> loader, T identifier);

	void iconLoaderDidFailToLoad(IconLoader<T> loader, T identifier);

	void iconLoaderDidReceiveContent(IconLoader<T> loader, T identifier, IconContent content);
}
