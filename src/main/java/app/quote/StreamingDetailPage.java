package app.quote;

/**
 * The bid and the ask of an A-share quote, pushed.
 */
public class StreamingDetailPage extends QuoteDetailPage {
}
