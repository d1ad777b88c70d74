package app.quote;

/**
 * The overview of an A-share quote, one snapshot a refresh.
 */
public class BmpPage extends QuoteOverviewPage {
}
