package app.quote;

import base.BaseFragment2;

/**
 * The news panel of the quote screen; no news is loaded into it (its frame stays hidden).
 */
public class NewsFragment extends BaseFragment2 {
}
