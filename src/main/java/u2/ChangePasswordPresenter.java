/*
 * Runs a password change in two halves: showDialog collects both passwords, registers the owner
 * for "changePwd" and sends the request, and the owner later passes the answer to handleResponse.
 * The new password waits in a field between the halves, so it is stored only after the server
 * accepts it. The static dialogShowing flag, shared by every presenter, stops a second dialog from
 * opening.
 */
package u2;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telvezo.nstd.msg.ChangePasswordRequest;
import com.telvezo.nstd.msg.ChangePasswordResponse;
import com.telvezo.ssplus.android.R;

import base.BaseFragment2;
import data.AppData;
import login.LoginHelper;
import trade.MessageRouter;
import trade.ResponseChecker;
import trade.ReturnMessages;

/**
 * The change of password: a dialog takes the old and the new password and sends them to the
 * trade server; the answer ("changePwd") comes to the owner, which hands it to handleResponse.
 * A success goes to the listener (type 0); a refusal shows the server's reason.
 */
public class ChangePasswordPresenter {

	public interface OnResultListener {
		void onResult(int type);
	}

	/** True while a change-password dialog or its result is shown. */
	public static boolean dialogShowing;
	private final BaseFragment2 owner;
	private OnResultListener listener;
	/**
	 * Set when the user confirms; handleResponse reads it on success.
	 */
	private String newPassword;

	public ChangePasswordPresenter(BaseFragment2 owner) {
		this.owner = owner;
	}

	public void setOnResultListener(OnResultListener listener) {
		this.listener = listener;
	}

	/** Shows the dialog over anchor's screen; cancelable lets the user close it unchanged. */
	public void showDialog(boolean cancelable, View anchor) {
		// The flag is static, so a dialog from any presenter blocks this one.
		if (dialogShowing) {
			return;
		}
		dialogShowing = true;
		View form = LayoutInflater.from(anchor.getContext()).inflate(R.layout.change_password, null);
		final EditText oldField = (EditText) form.findViewById(R.id.old_password);
		final EditText newField = (EditText) form.findViewById(R.id.new_password);
		// Cancel and the negative button clear the flag; the positive button leaves it set while
		// the request is out.
		new AlertDialog.Builder(anchor.getContext()).setTitle(R.string.change_password).setView(form)
				.setCancelable(cancelable).setOnCancelListener(dialog -> dialogShowing = false)
				.setNegativeButton(R.string.cancel, (dialog, which) -> dialogShowing = false)
				.setPositiveButton(R.string.confirm, (dialog, which) -> {
					ChangePasswordRequest request = new ChangePasswordRequest();
					request.setSessionId(AppData.sessionValues.get("sessionId"));
					request.setOldPassword(oldField.getText().toString());
					request.setNewPassword(newPassword = newField.getText().toString());
					// The owner is registered before the send, so it is already listed for
					// "changePwd" when the request goes out.
					MessageRouter.register("changePwd", owner);
					MessageRouter.send(request);
				}).show();
	}

	public void handleResponse(ChangePasswordResponse response) {
		if (ResponseChecker.isSuccess(response)) {
			LoginHelper.password = newPassword;
			// listener is used without a null check, so setOnResultListener must be called before
			// a success can arrive.
			listener.onResult(0);
			return;
		}
		// The refusal dialog can't be cancelled, so on this path only its confirm button clears
		// the flag.
		new AlertDialog.Builder(owner.getActivity()).setTitle(R.string.firstlogin_message_title)
				.setMessage(ReturnMessages.getMessage(response.getMsgType(), response.getReturnCode(), owner.getResources(),
						response.getReturnMsg()))
				.setPositiveButton(R.string.confirm, (dialog, which) -> dialogShowing = false).setCancelable(false).show();
	}
}
