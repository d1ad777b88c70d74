package app.quote;

/**
 * The index bar of Hong Kong indexes.
 */
public class IndexBarHkFragment extends IndexBarFragment {
}
