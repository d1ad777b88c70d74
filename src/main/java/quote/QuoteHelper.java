package quote;

/** The ticket container's quote helper; the container only creates it. */
public class QuoteHelper {
}
