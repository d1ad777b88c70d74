/*
 * Exercises the watch-list editor on menu 2. Edit mode shows a delete icon and a drag handle on
 * each row, touches on a handle reorder rows, and Finish writes the new order to MQS.watchList and
 * the preferences. codesShown reduces the list to its codes, and touch builds the raw touch events
 * a drag needs, because a click can't drag.
 */
package app.watchlist;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.etnet.global.MQS;
import com.telvezo.ssplus.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditWatchListTest extends ScreenCase {

	private String codesShown() {
		StringBuilder codes = new StringBuilder();
		for (String row : rows(R.id.listView)) {
			// rows() gives each row as " | "-joined texts, so the first field is the code. For
			// rows of 700, 5 and 388 the result is "700,5,388,", trailing comma included.
			codes.append(row.split(" \\| ")[0]).append(",");
		}
		return codes.toString();
	}

	private View rowView(int position, int id) {
		// getChildAt counts visible rows, so position matches the adapter position only while the
		// list is not scrolled, as with these short lists.
		return ((ListView) view(R.id.listView)).getChildAt(position).findViewById(id);
	}

	private void touch(ListView list, int action, View row, View target) {
		long now = SystemClock.uptimeMillis();
		// The touch lands two pixels right of the target's left edge, on the drag handle, and at
		// the vertical middle of the given row. A move to another row therefore changes only y.
		MotionEvent event = MotionEvent.obtain(now, now, action, target.getLeft() + 2, row.getTop() + row.getHeight() / 2, 0);
		list.dispatchTouchEvent(event);
		// MotionEvent.obtain takes an event from a shared pool, and recycle gives it back once
		// dispatched.
		event.recycle();
	}

	@Test
	public void editDragDeleteAndFinishSavesTheList() throws Exception {
		launch("700,5,388");
		open(2);
		waitFor("three rows", () -> codesShown().equals("700,5,388,") && rows(R.id.listView).get(2).contains("HKEX"));
		assertEquals(View.GONE, rowView(0, R.id.drag_icon).getVisibility());

		view(R.id.edit_mywatch).performClick();
		idle();
		assertEquals(View.VISIBLE, view(R.id.edit_finish).getVisibility());
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, rowView(i, R.id.delete_icon).getVisibility());
			assertEquals(View.VISIBLE, rowView(i, R.id.drag_icon).getVisibility());
		}

		ListView list = (ListView) view(R.id.listView);
		View drag = rowView(0, R.id.drag_icon);
		// Down on row 0, a move over row 1 and up on row 2 carry 700 from the top to the bottom,
		// giving "5,388,700,".
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0), drag);
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1), drag);
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(2), drag);
		idle();
		assertEquals("5,388,700,", codesShown());

		rowView(0, R.id.delete_icon).performClick();
		idle();
		assertEquals("388,700,", codesShown());
		// Deleting in edit mode changes only the shown list; MQS.watchList keeps the old order
		// until Finish.
		assertEquals(Arrays.asList("700", "5", "388"), MQS.watchList);

		view(R.id.edit_finish).performClick();
		idle();
		assertEquals(View.GONE, rowView(0, R.id.drag_icon).getVisibility());
		assertEquals(Arrays.asList("388", "700"), MQS.watchList);

		open(1);
		waitFor("the saved list", () -> codesShown().equals("388,700,") && rows(R.id.listView).get(1).contains("Tencent"));
		// Recreating the activity checks that the saved list survives a restart, not only in
		// memory. activity is read again from the controller because the old instance is gone.
		controller.recreate();
		activity = controller.get();
		open(1);
		waitFor("the saved list after a restart", () -> codesShown().equals("388,700,") && rows(R.id.listView).get(1).contains("Tencent"));
	}

	@Test
	public void aViewMadeAgainListsEachCodeOnce() throws Exception {
		launch("700,5");
		open(2);
		waitFor("two rows", () -> codesShown().equals("700,5,"));
		remakeView(activity.getSupportFragmentManager().findFragmentById(R.id.main_content));
		// startsWith ends the wait as soon as the codes show. The exact equals after it fails if
		// the new view appended the codes a second time.
		waitFor("the rows again", () -> codesShown().startsWith("700,5,") && rows(R.id.listView).get(1).contains("HSBC"));
		assertEquals("700,5,", codesShown());
	}

	@Test
	public void finishWithNoChangeSavesNothing() throws Exception {
		launch("700,5");
		open(2);
		waitFor("two rows", () -> rows(R.id.listView).size() == 2);
		view(R.id.edit_mywatch).performClick();
		idle();
		// The saved preferences are cleared after entering edit mode, so a watchList key after
		// Finish could only come from this Finish.
		RuntimeEnvironment.getApplication().getSharedPreferences("mqs", Context.MODE_PRIVATE).edit().clear().commit();
		view(R.id.edit_finish).performClick();
		idle();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("mqs", Context.MODE_PRIVATE).contains("watchList"));
		assertTrue(view(R.id.edit_mywatch).getVisibility() == View.VISIBLE);
	}
}
