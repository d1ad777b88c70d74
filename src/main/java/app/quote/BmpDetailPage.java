package app.quote;

/**
 * The bid and the ask of an A-share quote, one snapshot a refresh.
 */
public class BmpDetailPage extends QuoteDetailPage {
}
