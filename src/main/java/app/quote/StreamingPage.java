package app.quote;

/**
 * The overview of an A-share quote, pushed.
 */
public class StreamingPage extends QuoteOverviewPage {
}
