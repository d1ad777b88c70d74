/*
 * Dispatches each keypad key by view id to whichever ticket field has focus. Close hides the
 * keyboard. Delete removes the selection or the character before the caret. Dot adds a decimal
 * point to the price. Return moves focus forward. Any other key inserts its own label. After a
 * quantity edit, the field is rewritten with grouping commas and the caret is shifted by the
 * change in length, so it stays after the same digit. Return also shows or hides the keypad row,
 * which updateKeypadRow fills for the newly focused field.
 */
package com.telvezo.ticket;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

/**
 * Keypad handler shared by the price, quantity and stock code fields. A key always acts on
 * whichever of the three has focus, checked in that order.
 */
class TicketKeypadListener implements View.OnClickListener {

		/**
		 * The row that return shows for the next field and hides after the quantity. m_clsTicket
		 * is read on every click, so it must be set before the first one.
		 */
		TableRow tableRow;
		TextView titleView;
		Spinner spinner;
		BidAskKeypadTicketFM m_clsTicket;
		
		@Override
		public void onClick(View v) {
			EditText et=null;
			if (m_clsTicket.priceEdit.isFocused())
				et = m_clsTicket.priceEdit;
			else if (m_clsTicket.quantityEdit.isFocused())
				et = m_clsTicket.quantityEdit;
			else if (m_clsTicket.stockCodeEdit.isFocused())
				et = m_clsTicket.stockCodeEdit;
			
			// If none of the three fields has focus, every key is ignored, including close.
			if (et == null)
				return;
			
			if (v.getId() == R.id.bt_close)
			{
				m_clsTicket.hideKeyboard();
			}
			else if (v.getId() == R.id.bt_del)
			{
				// oldLen is the length before the edit. When a selection is removed, it is cut by
				// the selection size, so the later caret shift counts only the regrouping.
				int oldLen = et.getText().toString().length();
				int start = et.getSelectionStart();
				int end   = et.getSelectionEnd();
				
				// With no selection the key deletes backwards. At position 0 nothing is removed.
				if(start == end){
					if (start > 0 ) {
						// a thousands separator is removed together with the digit before it
						String prevdel = String.valueOf(et.getText().charAt(start-1));
						if(prevdel != null && !prevdel.equals("") && prevdel.equals(",")){
							// The comma goes with the digit before it, e.g. caret at 2 in "1,234"
							// leaves "234".
							et.getText().delete(start-2, end);
						}else{
							et.getText().delete(start-1, end);
						}
					}
				}else{
					et.getText().delete(start, end);
					oldLen -= end - start;
				}
				
				
				// The quantity is regrouped after deleting, so the caret moves by the change in
				// total length. E.g. "12,345" with the caret at 6 becomes "1,234", and end = 6 +
				// (5 - 6) = 5.
				if(m_clsTicket.quantityEdit.isFocused()){
					// An emptied quantity is left empty instead of being parsed.
					if(m_clsTicket.quantityEdit.getText()!=null && !m_clsTicket.quantityEdit.getText().toString().equals("")){
						String mAmount = et.getText().toString();
						// Commas are stripped so that Long.valueOf can read the digits before
						// formatLong regroups them.
						mAmount = mAmount.replaceAll(",", "");
						m_clsTicket.quantityEdit.setText(Util.formatLong(Long.valueOf(mAmount)));
						end = start + (et.getText().toString().length() - oldLen);
						// A negative result puts the caret at the start.
						if(end>=0){
							m_clsTicket.quantityEdit.setSelection (end);
						}else{
							m_clsTicket.quantityEdit.setSelection(0);
						}	
					}
				}
			}
			else if (v.getId() == R.id.bt_dot)
			{
				TextView tv = (TextView)v;
				// The button's label is the text inserted, so the dot key's text decides the
				// character.
				String data = (String) tv.getText();
				// A dot goes only into the price field, and only while the field has no '.' yet.
				if (m_clsTicket.priceEdit == et)
				{
					if (et.getText().toString().indexOf('.') < 0)
					{
						int start = et.getSelectionStart();
						
						int end   = et.getSelectionEnd();
						// A selected range is replaced by the dot.
						if(end != start){
							et.getText().delete(start,end);
						}
						
						et.getText().insert(start, data);
					}
				}
				
			}		
			else if (v.getId() == R.id.keyreturn)
			{
				EditText tempEt=null;

				// Return moves stock code to price to quantity. On quantity it closes the keyboard
				// and hides the keypad row.
				if (et == m_clsTicket.stockCodeEdit)
				{
					m_clsTicket.priceEdit.requestFocus();
					tempEt = m_clsTicket.priceEdit;
				}
				else if (et == m_clsTicket.priceEdit)
				{
					m_clsTicket.quantityEdit.requestFocus();
					tempEt = m_clsTicket.quantityEdit;
				}
				else if (et == m_clsTicket.quantityEdit)
				{
					m_clsTicket.hideKeyboard();
				}
				// tempEt stays null only after the quantity field, so the row hides there.
				if (tempEt == null)
					tableRow.setVisibility(View.GONE);
				else
				{
					tableRow.setVisibility(View.VISIBLE);
					m_clsTicket.updateKeypadRow(titleView, spinner, tempEt);
				}
				
			}
			else
			{			
				// The length is taken before inserting so the caret can be placed after
				// regrouping.
				int oldLen = et.getText().toString().length();
				
				// Like the dot, a key inserts its label text and replaces any selection.
				String data = (String) ((TextView)v).getText();
				int start = et.getSelectionStart();
				
				int end   = et.getSelectionEnd();
				if(end != start){
					et.getText().delete(start,end);
					oldLen -= end - start;
				}
				
				et.getText().insert(start, data);
				
				if (m_clsTicket.quantityEdit.isFocused())
				{
					// The ticket's parsed quantity is written back with grouping commas through
					// formatQty.
					int amt = m_clsTicket.getQuantity();
					m_clsTicket.quantityEdit.setText(Util.formatQty(amt));
					// E.g. "1,234" with the caret at 5, typing "5" gives "12,345", and end = 5 +
					// (6 - 5) = 6.
					end = start + (et.getText().toString().length() - oldLen);
					// A result of 0 or less puts the caret after the first character.
					if(end>0){
						m_clsTicket.quantityEdit.setSelection (end);
					}else{
						m_clsTicket.quantityEdit.setSelection(1);
					}	
				}
			}
		}
}
