package app.quote;

/**
 * The chart of a Hong Kong quote.
 */
public class HkChartFragment extends QuoteChartPage {
}
