/*
 * Stand-in for the change log library sheetrock.panda.changelog, which no reachable
 * registry serves. It shows res/raw/changelog on the first run of each versionName.
 */
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Scanner;

public class ChangeLog {

    private static final String LAST_VERSION = "changelog_last_version";

    private final Context context;
    private final SharedPreferences preferences;
    private String thisVersion = "";

    public ChangeLog(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean firstRun() {
        return !thisVersion.equals(preferences.getString(LAST_VERSION, null));
    }

    public AlertDialog getLogDialog() {
        preferences.edit().putString(LAST_VERSION, thisVersion).commit();
        return new AlertDialog.Builder(context)
                .setTitle("What's new")
                .setMessage(readLog())
                .setPositiveButton("OK", null)
                .create();
    }

    private String readLog() {
        int id = context.getResources().getIdentifier("changelog", "raw", context.getPackageName());
        // Shows the raw file's whole text as plain text, whereas the library turns the file's line
        // markers into HTML shown in a web view.
        Scanner scanner = new Scanner(context.getResources().openRawResource(id), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
