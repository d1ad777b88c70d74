/*
 * Wraps the list of entries of one reply. getCount, size and getSize all give the same number, the
 * list's size.
 */
package feed;

import java.util.List;

/**
 * The entries of one feed reply, one per code.
 */
public class FeedGroup implements FeedItem {

	private final List<FeedEntry> entries;

	public FeedGroup(List<FeedEntry> entries) {
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	public int size() {
		return getCount();
	}

	public int getSize() {
		return getCount();
	}

	public List<FeedEntry> getEntries() {
		return entries;
	}
}
