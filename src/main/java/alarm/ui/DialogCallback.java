/*
 * Bridges the alarm warning dialog to its AlarmConfigFragment: a created dialog is shown through
 * the fragment's view controller, and the config click is ignored.
 */
package alarm.ui;

import androidx.appcompat.app.AlertDialog;

import ads.AppUtils;

class DialogCallback implements AppUtils.AlarmWarningListener {
	final AlarmConfigFragment fragment;

	DialogCallback(AlarmConfigFragment alarmConfigFragment) {
		this.fragment = alarmConfigFragment;
	}

	@Override
	public void onDialogCreated(final AlertDialog dialog) {
		// Relies on the fragment being attached, since getViewController() is null before
		// onAttach.
		fragment.getViewController().showDialog(dialog);
	}

	@Override
	public void onConfigClick() {
		// do nothing
	}
}
