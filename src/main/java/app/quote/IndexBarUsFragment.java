/*
 * An index bar that replaces the default codes with DJI and IXIC.
 */
package app.quote;

/**
 * The index bar of US indexes.
 */
public class IndexBarUsFragment extends IndexBarFragment {

	public IndexBarUsFragment() {
		// This runs in the constructor, before onResume triggers the first fetch.
		indexCodes = new String[] { "DJI", "IXIC" };
	}
}
