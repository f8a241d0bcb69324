/*
 * Checks for and fetches app updates from Utils.SERVER. checkSoftVersion compares the installed
 * versionCode with the number on the first line of the server's answer. startDownLoad copies the
 * package file to external storage on a worker thread, then shows a dialog whose buttons open the
 * installer or postpone it. The handler receives message 1 when the download flow ends, whether by
 * a button, missing storage or a failed download.
 */
package cloud.zalrefen.weather.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import cloud.zalrefen.weather.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Asks the maker's update server for a package's newest version, and downloads that package into
 * external storage to offer it to the system installer. Message 1 to the handler means done.
 */
public class UpdateSoft {

    /**
     * True when the last version check could not reach the update server.
     */
    public static boolean sIsTimeOut = false;

    /**
     * handler and the resource ids are set only by the seven-argument constructor; startDownLoad
     * and the dialog use them, so the two-argument form suits checkSoftVersion alone.
     */
    private Context context;
    private String packageName;
    private int msgId;
    private int okId;
    private int laterId;
    private int noStorageId;
    private Handler handler;

    public UpdateSoft(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public UpdateSoft(Context context, int msgId, int okId, int laterId, int noStorageId,
            String packageName, Handler handler) {
        this(context, packageName);
        this.msgId = msgId;
        this.okId = okId;
        this.laterId = laterId;
        this.noStorageId = noStorageId;
        this.handler = handler;
    }

    /**
     * True when the server's versionCode is higher than the installed one (0 when the package is
     * not installed).
     */
    public boolean checkSoftVersion() {
        // Reset on each call, so it reflects only this check.
        sIsTimeOut = false;
        // Stays 0 when the package is not installed, so any server version above 0 counts as
        // newer.
        int installed = 0;
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            HttpURLConnection connection = Utils.openConnection(Utils.SERVER
                    + "/version?package=" + packageName);
            // A non-200 answer reports no update without setting sIsTimeOut.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            // The first line must hold a whole number; anything else throws NumberFormatException,
            // which the IOException handler below does not catch.
            int newest = Integer.parseInt(reader.readLine().trim());
            reader.close();
            return newest > installed;
        } catch (IOException e) {
            e.printStackTrace();
            sIsTimeOut = true;
            return false;
        }
    }

    public void startDownLoad() {
        // Without mounted external storage the flow ends at once: a toast, then message 1.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(context, noStorageId, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(1);
            return;
        }
        // Named after the package, in the external storage root; a previous download is
        // overwritten.
        final File apk = new File(Environment.getExternalStorageDirectory(), packageName + ".apk");
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = Utils.openConnection(Utils.SERVER + "/apk?package="
                            + packageName).getInputStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, which ends the copy.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    // The dialog is built on the handler's thread, so the handler must belong to a
                    // thread that can show UI.
                    handler.post(new Runnable() {
                        public void run() {
                            showInstallDialog(apk);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // The toast and message 1 are posted together, so the caller learns the flow
                    // has ended.
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.msg_internet, Toast.LENGTH_SHORT).show();
                            handler.sendEmptyMessage(1);
                        }
                    });
                }
            }
        }.start();
    }

    private void showInstallDialog(final File apk) {
        new AlertDialog.Builder(context).setMessage(msgId)
                .setPositiveButton(okId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // ACTION_VIEW with the package-archive MIME type hands the file to the
                        // system installer.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apk),
                                "application/vnd.android.package-archive");
                        context.startActivity(intent);
                        handler.sendEmptyMessage(1);
                    }
                })
                .setNegativeButton(laterId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both buttons send message 1; closing the dialog without a button sends
                        // none.
                        handler.sendEmptyMessage(1);
                    }
                }).show();
    }
}
