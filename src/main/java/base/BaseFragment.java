package base;

/**
 * The base of the quote, ticket, order and notify screens.
 */
public class BaseFragment extends BaseFragment2 {
}
