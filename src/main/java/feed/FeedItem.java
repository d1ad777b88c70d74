package feed;

/**
 * One item of a feed batch handed to BaseFragment2.onFeedUpdate.
 */
public interface FeedItem {
}
