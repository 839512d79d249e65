/*
 * Connects the advanced-alarms warning dialog back to the configuration screen. Dialogs it creates
 * are shown through the fragment's view controller, and the config click requests notification
 * permission and then opens the alarms page.
 */
package alarm.ui;

import androidx.appcompat.app.AlertDialog;

import ads.AppUtils;

class RefreshCallback implements AppUtils.AlarmWarningListener {


    final ConfigurationFragment fragment;
    /**
     * The controller passed in handles the permission request, while the dialog and the alarms
     * page go through the fragment's own getViewController.
     */
    final BaseFragment.ViewController viewController;

    RefreshCallback(ConfigurationFragment fragment, BaseFragment.ViewController viewController){
        this.fragment = fragment;
        this.viewController = viewController;

    }

    private void refreshAlarmState()
    {
        fragment.getViewController().showAlarmsPage(true,true,false);
    }

    @Override
    public void onDialogCreated(AlertDialog dialog) {
        fragment.getViewController().showDialog(dialog);
    }

    @Override
    public void onConfigClick() {

        // Only the first runnable does anything; the other two outcomes leave the screen
        // unchanged.
        viewController.requestNotificationPermission(
                () -> {
                    refreshAlarmState();
                },
                () -> {
                },
                () -> {
                });
    }
}
