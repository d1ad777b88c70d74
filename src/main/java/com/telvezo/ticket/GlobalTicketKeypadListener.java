package com.telvezo.ticket;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvezo.ssplus.android.R;
import com.telvezo.util.Util;

/**
 * The price, quantity and stock code fields share this keypad. Keys act on the focused one, looked
 * up in that order.
 */
class GlobalTicketKeypadListener implements View.OnClickListener {

		TableRow tableRow;
		TextView titleView;
		Spinner spinner;
		BidAskGlobalTicketFM m_clsTicket;
		
		@Override
		public void onClick(View v) {
			EditText et=null;
			if (m_clsTicket.priceEdit.isFocused())
				et = m_clsTicket.priceEdit;
			else if (m_clsTicket.quantityEdit.isFocused())
				et = m_clsTicket.quantityEdit;
			else if (m_clsTicket.stockCodeEdit.isFocused())
				et = m_clsTicket.stockCodeEdit;
			
			// If none of the three fields is focused, all keys, close included, do nothing.
			if (et == null)
				return;
			
			if (v.getId() == R.id.bt_close)
			{
				m_clsTicket.hideKeyboard();
			}
			else if (v.getId() == R.id.bt_del)
			{
				int oldLen = et.getText().toString().length();
				int start = et.getSelectionStart();
				int end   = et.getSelectionEnd();
				
				// A bare caret deletes the character before it. At position 0 nothing happens.
				if(start == end){
					if (start > 0 ) {
						// a thousands separator is removed together with the digit before it
						String prevdel = String.valueOf(et.getText().charAt(start-1));
						if(prevdel != null && !prevdel.equals("") && prevdel.equals(",")){
							// The comma is dropped with its preceding digit: caret at 2 in "1,234"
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
				
				
				// After regrouping, the caret shifts by the length change. E.g. "12,345" at 6
				// becomes "1,234", so end is 5.
				if(m_clsTicket.quantityEdit.isFocused()){
					if(m_clsTicket.quantityEdit.getText()!=null && !m_clsTicket.quantityEdit.getText().toString().equals("")){
						String mAmount = et.getText().toString();
						mAmount = mAmount.replaceAll(",", "");
						m_clsTicket.quantityEdit.setText(Util.formatLong(Long.valueOf(mAmount)));
						end = start + (et.getText().toString().length() - oldLen);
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
				String data = (String) tv.getText();
				// The dot is accepted only in the price field, and only when no '.' is present.
				if (m_clsTicket.priceEdit == et)
				{
					if (et.getText().toString().indexOf('.') < 0) {
						int start = et.getSelectionStart();
						
						int end   = et.getSelectionEnd();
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

				// Return advances stock code to price to quantity. From quantity it hides the
				// keyboard and the keypad row.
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
				// The old length is needed to place the caret once the quantity is regrouped.
				int oldLen = et.getText().toString().length();
				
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
					int amt = m_clsTicket.getQuantity();
					m_clsTicket.quantityEdit.setText(Util.formatQty(amt));
					// E.g. "1,234" with the caret at 5, typing "5" gives "12,345", and the caret
					// goes to 6.
					end = start + (et.getText().toString().length() - oldLen);
					// Non-positive results put the caret at 1.
					if(end>0){
						m_clsTicket.quantityEdit.setSelection (end);
					}else{
						m_clsTicket.quantityEdit.setSelection(1);
					}
				}
			}
		}
}
