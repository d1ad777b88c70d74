/*
 * Inflates the notify_main layout and wires its monitor_list view. A tap replaces whatever is in
 * the activity's main_content container with a new NotifyCombinationFragment, through
 * MQS.replaceFragment.
 */
package notify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

/**
 * The price-alert screen of the menu, from which the monitor list is opened.
 */
public class NotifyMainFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notify_main, container, false);
		view.findViewById(R.id.monitor_list).setOnClickListener(
				v -> MQS.replaceFragment(MQS.activity, R.id.main_content, new NotifyCombinationFragment()));
		return view;
	}
}
