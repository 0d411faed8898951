/*
 * Builds a plain-text error report when the dialog button is clicked and hands it to
 * MiscUtils.sendEmail, then dismisses the dialog. The report holds the app version, the purchase
 * info and stack trace given at construction, and the owning PurchaseManager's app name, user and
 * status message lists. It also adds device details from a new PhoneAbilities.
 */
package com.pelmera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.MiscUtils;

class ErrorEmailListener implements DialogInterface.OnClickListener {
    private final String purchaseInfo;
    final PurchaseManager owner;
    private final String stackTrace;
    private final Context context;

    ErrorEmailListener(PurchaseManager owner, Context context, String purchaseInfo, String stackTrace) {
        this.owner = owner;
        this.context = context;
        this.purchaseInfo = purchaseInfo;
        this.stackTrace = stackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String version;
        // If the version lookup fails, the exception message takes the version's place in the
        // report, so the email is still sent.
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            version = "Exception on retrieving version: " + e.getMessage();
        }

        String emailText;
        emailText = "An Error occured in app:";
        emailText += "\n" + owner.appName + " version: " + version;
        emailText += "\n\nUsing PurchaseManager:";
        emailText += "\n" + purchaseInfo;

        emailText += "\n\nStatus Messages (user):\n";
        for (int i = 0; i < owner.userMessages.size(); i++) {
            String string_code = owner.statusText(3);
            emailText += i + ": " + string_code + ", " + owner.userMessages.elementAt(i) + "\n";
        }
        emailText += "\n\nStatus Messages (all):\n";
        // statusCodes is read with the same index as statusMessages, so it must hold at least as
        // many entries.
        for (int i = 0; i < owner.statusMessages.size(); i++) {
            int code = owner.statusCodes.elementAt(i);
            String string_code = owner.statusText(code);
            emailText += i + ": " + string_code + ", " + owner.statusMessages.elementAt(i) + "\n";
        }
        emailText += "\n\nStacktrace:";
        emailText += "\n" + stackTrace;
        PhoneAbilities deviceAbilities = new PhoneAbilities(owner.logger, 5);
        emailText += "\n\nDebug Device Information:";
        emailText += "\n" + deviceAbilities.getInfoText(-1, true);

        MiscUtils.sendEmail(context, "Send Email about Error to developer", "developer@appmaker.example", "Error in app: " + owner
                .appName, emailText);
        // The dialog is closed only after the email has been handed off.
        dialog.dismiss();
    }
}
