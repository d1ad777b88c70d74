package app.trade;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvezo.ssplus.android.R;
import com.telvezo.ticket.BidAskChinaTicketFM;
import com.telvezo.ticket.BidAskGlobalTicketFM;
import com.telvezo.ticket.BidAskTicketContainer;
import com.telvezo.ticket.BidAskTicketFMForHK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import data.AppData;
import testsupport.ScreenCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trade screen (menu 4) and its ticket container through MainActivity and the stub servers. */
public class TradeTest extends ScreenCase {

	@Before
	public void openTrade() throws Exception {
		BidAskTicketContainer.selectedMarket = 0;
		AppData.selectedAccount = null;
		launch(null);
		open(4);
	}

	private TradeFragment screen() {
		return (TradeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	static BidAskTicketContainer container(TradeFragment screen) {
		for (Fragment page : screen.getChildFragmentManager().getFragments()) {
			if (page instanceof BidAskTicketContainer) return (BidAskTicketContainer) page;
		}
		return null;
	}

	/** The child ticket shown in the container. */
	static Fragment ticket(TradeFragment screen) throws InterruptedException {
		idle();
		for (Fragment child : container(screen).getChildFragmentManager().getFragments()) {
			if (!child.isHidden()) return child;
		}
		return null;
	}

	private View tradeTab() {
		return ((ViewGroup) screen().getView().findViewById(R.id.trade_tabs)).getChildAt(0);
	}

	private void tab(int id) {
		container(screen()).getView().findViewById(id).performClick();
	}

	@Test
	public void opensWithTheSignedInAccountAndAllMarkets() throws Exception {
		View ticket = container(screen()).getView();
		assertEquals("80001", ((TextView) ticket.findViewById(R.id.sp_acc_id)).getText().toString());
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.market_ashg).getVisibility());
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.market_global).getVisibility());
		assertTrue(ticket(screen()) instanceof BidAskTicketFMForHK);
	}

	@Test
	public void marketTabsSwitchTheTicket() throws Exception {
		tab(R.id.market_ashg);
		assertTrue(ticket(screen()) instanceof BidAskChinaTicketFM);
		tab(R.id.market_global);
		assertTrue(ticket(screen()) instanceof BidAskGlobalTicketFM);
		assertFalse(tradeTab().isEnabled());
		tab(R.id.market_local);
		assertTrue(ticket(screen()) instanceof BidAskTicketFMForHK);
		assertTrue(tradeTab().isEnabled());
	}

	@Test
	public void accountPickerChangesTheAccount() throws Exception {
		TextView account = (TextView) container(screen()).getView().findViewById(R.id.sp_acc_id);
		account.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		assertEquals("80002", account.getText().toString());
		assertEquals("80002", AppData.selectedAccount);
	}
}
