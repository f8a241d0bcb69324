/*
 * Handles the update-check broadcast: reads a package name from the extras, asks UpdateSoft
 * whether a newer version exists, and reports the outcome. The timeout flag is checked first, so
 * it wins even if checkSoftVersion returned true. A newer version opens MessageWidgetUpgrade with
 * the same extras; otherwise a toast shows the is-latest message.
 */
package cloud.zalrefen.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cloud.zalrefen.weather.util.UpdateSoft;

public class UpdateBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cloud.zalrefen.weather.updateVersion".equals(intent.getAction())) {

            // getExtras returns null when the broadcast has none, so senders must supply a bundle
            // holding packageName.
            Bundle localBundle = intent.getExtras();
            String packageName = localBundle.getString("packageName");
            UpdateSoft updateSoft = new UpdateSoft(context, packageName);
            boolean isNewVersion = updateSoft.checkSoftVersion();
            if (UpdateSoft.sIsTimeOut) {
                String msg = context.getResources().getString(R.string.msg_internet);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            } else if (isNewVersion) {
                Intent intentUpgrade = new Intent(context, MessageWidgetUpgrade.class);
                intentUpgrade.putExtras(localBundle);
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intentUpgrade.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentUpgrade);
            } else {
                String msg = context.getResources().getString(
                        R.string.widget_weatherforcast_updata_soft_is_latest);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
