/*
 * Provides a hidden debug console for the app: a touch listener counts taps on a view and, after
 * enough taps, opens a dialog. The typed command is normalised by parseCommand, then either handed
 * to a subclass hook or matched against a fixed set of hash codes. The matched actions toggle the
 * shared static flags, export logcat output, settings and the database into the app's external
 * debug folder, or open a configuration dialog. That dialog and loadExternalSettings share an
 * INI-style file, debug.txt in the internal files directory, so a saved configuration is read back
 * into the static flags and ApiEndpoint.baseUrl on a later load.
 */
package com.tallazo.security.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tallazo.security.api.ApiEndpoint;
import com.tallazo.security.json.NetworkStateReceiver;
import com.tallazo.security.utils.SafStorageHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugTools {
    /**
     * Process-wide flag, set by a console command or the config file loader and cleared when
     * console input does not parse to a command; nothing in this class persists it.
     */
    public static boolean superUserMode = false;
    /**
     * Shared flag also read by FileUtils to gate stack traces and extra logs; setDebugMode
     * persists it, while the loader and the config dialog only change it in memory.
     */
    public static boolean debugMode = false;

    /**
     * Tap-activated console; subclasses supply handleCommand to claim extra commands before the
     * built-in hash switch runs. The tap counter belongs to each listener instance, so views with
     * separate listeners count separately.
     */
    public static abstract class DebugTouchListener implements View.OnTouchListener {
        int tapCount = 0;

        public abstract boolean handleCommand(String command);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only finger-up events count, so each tap adds one however many move events it
            // produced.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                // The post-increment compares the old value: the dialog opens when the count was
                // already 11, that is on the 12th tap, and counting restarts from zero for the
                // next round.
                if(tapCount ++ > 10) {
                    tapCount = 0;

                    // The field and the dialog are themed through a light ContextThemeWrapper
                    // rather than the view's own theme.
                    final EditText editText = new EditText(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_DeviceDefault_Light));
                    editText.setPrivateImeOptions("defaultInputmode=english;");
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText.setSingleLine();

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.topMargin = (int)DisplayHelper.dpToPx(20);
                    layoutParams.leftMargin = (int)DisplayHelper.dpToPx(20);
                    layoutParams.rightMargin = (int)DisplayHelper.dpToPx(20);

                    FrameLayout frameLayout = new FrameLayout(v.getContext());
                    frameLayout.addView(editText, layoutParams);

                    // Not cancelable, so the dialog closes only through OK or Cancel, and both
                    // dismiss it explicitly.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), android.R.style.Theme_DeviceDefault_Light))
                            .setTitle("Debug mode")
                            .setView(frameLayout)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Input that parseCommand rejects comes back null, so any text
                                    // without an accepted form lands in the first branch and drops
                                    // back to user mode.
                                    String input = parseCommand(editText.getText().toString().trim());
                                    if (input == null || input.isEmpty()) {
                                        // Leaving debug resets both flags; debug mode goes through
                                        // setDebugMode so the stored preference is turned off too.
                                        superUserMode = false;
                                        setDebugMode(editText.getContext(), false);

                                        DisplayHelper.showToast(editText.getContext(), "User mode", Toast.LENGTH_SHORT);
                                    } else if (handleCommand(input)) {
                                        // Custom command handled!
                                    } else {
                                        // Commands are matched by their hash code
                                        switch (input.hashCode()) {
                                            // Hashes not listed fall out of the switch with no
                                            // action and no toast; any input whose hash equals a
                                            // listed value runs that case.
                                            case 107332:
                                                // Passing null makes exportLog choose its default
                                                // export.log path.
                                                exportLog(editText.getContext(), null);
                                                DisplayHelper.showToast(editText.getContext(), "Log exported", Toast.LENGTH_SHORT);
                                                break;
                                            case 95458899:
                                                setDebugMode(editText.getContext(), true);
                                                DisplayHelper.showToast(editText.getContext(), "Debug mode", Toast.LENGTH_SHORT);
                                                break;
                                            case 109801339:
                                                superUserMode = true;
                                                DisplayHelper.showToast(editText.getContext(), "Developer mode", Toast.LENGTH_SHORT);
                                                break;
                                            case 3198:
                                                exportDebugInfo(editText.getContext());
                                                DisplayHelper.showToast(editText.getContext(), "DB exported", Toast.LENGTH_SHORT);
                                                break;
                                            case 1022739346:
                                                // Same hash that parseCommand accepts without the
                                                // prefix, so this case is reachable from bare input.
                                                showConfigDialog(editText.getContext());
                                                break;
                                        }
                                    }

                                    // Runs after every branch, including the custom-command and
                                    // no-match paths.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);

                    builder.show();
                }
            }
            // Returning true consumes every touch on the view, so the view's own touch handling
            // does not receive these events while this listener is attached.
            return true;
        }
    }

    /**
     * Lowercases and trims, then accepts two forms: a seven-character prefix whose hash matches,
     * with the command taken from index 8 onward so the character at index 7 is skipped as a
     * separator, or a whole string whose hash matches the one bare command. Input shorter than
     * seven characters, or matching neither form, returns null. A prefix-matched input of exactly
     * seven characters makes substring(8) throw, which is caught and also yields null.
     */
    public static String parseCommand(String rawCommand) {
        String command = rawCommand.toLowerCase().trim();
        if(command.length() < 7)
            return null;

        try {
            // A command behind the prefix, or the one command accepted without it
            switch(command.substring(0, 7).hashCode()) {
                case 1441665452:
                    return command.substring(8).trim();
            }

            switch (command.toLowerCase().hashCode()) {
                case 1022739346:
                    return command;
            }
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes into the "debug" folder of app-specific external storage: settings as export.xml and
     * the database file as export.db. When that folder is unavailable it only logs a warning.
     */
    public static void exportDebugInfo(Context hostContext) {
        File exportDir = hostContext.getExternalFilesDir("debug");
        if(exportDir != null && exportDir.exists()) {
            // Reaches the shared_prefs directory as a sibling of the files directory by going up
            // one level; if the XML file exists there it is copied as is.
            String settingPath = hostContext.getFilesDir() + "/../shared_prefs/settings.xml";
            String settingSavePath = exportDir.getAbsolutePath() + "/export.xml";

            if(new File(settingPath).exists()) {
                FileUtils.copyFile(settingPath, settingSavePath);
            } else {
                // Fallback writes a readable "key: value" dump of the same preferences to
                // export.xml, so in this case the file holds plain text rather than XML.
                SharedPreferences pref = hostContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
                StringBuilder logMessage = new StringBuilder("Shared preference: settings\n\n");

                for(Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                    logMessage.append(entry.getKey()).append(": ").append(entry.getValue().toString()).append("\n");
                }

                Log.i("DS_Debug", "Shared preference file not found");
                Log.v("DS_Debug", logMessage.toString());

                try (FileOutputStream fos = new FileOutputStream(settingSavePath)) {
                    // getBytes uses the platform default charset.
                    fos.write(logMessage.toString().getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The database copy runs in both branches, and copyFile's boolean result is discarded
            // here.
            String dbSavePath = exportDir.getAbsolutePath() + "/export.db";
            String dbPath = hostContext.getDatabasePath("database.db").getAbsolutePath();
            FileUtils.copyFile(dbPath, dbSavePath);
        } else {
            Log.w("DS_Debug", "Failed to export debug info: external file directory not found");
        }
    }

    /**
     * Dumps the current logcat buffer to saveLocation, which defaults to export.log in the
     * external debug folder when null or empty. The target is opened through
     * SafStorageHelper.openOutputStreamAt; a null stream ends the method without writing.
     */
    public static void exportLog(Context hostContext, String saveLocation) {
        if(saveLocation == null || saveLocation.isEmpty()) {
            File exportDir = hostContext.getExternalFilesDir("debug");
            if(exportDir != null && exportDir.exists())
                saveLocation = exportDir.getAbsolutePath() + "/export.log";
            else {
                Log.w("DS_Debug", "Failed to export log: external file directory not found");
                return;
            }
        }

        Process p = null;

        try {
            // "logcat -d" prints the buffered log and exits instead of streaming, so the copy loop
            // below ends once that output is drained.
            p = Runtime.getRuntime().exec("logcat -d");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        SafStorageHelper safStorageHelper = new SafStorageHelper(hostContext);

        InputStream is = null;
        OutputStream os = null;
        try {
            is = p.getInputStream();
            os = safStorageHelper.openOutputStreamAt(hostContext, saveLocation);
            // This return still runs the finally block, which closes the streams and destroys the
            // process.
            if(os == null)
                return;

            int read;
            // Copies one byte per read call until end of stream.
            while ((read = is.read()) != -1)
                os.write(read);

            os.flush();
            // Streams are closed here on success and again in finally; a second close of a
            // Closeable has no effect, and closeQuietly skips null.
            os.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            closeQuietly(is);
            // p is non-null here because a failed exec returns before this try.
            p.destroy();
        }
    }

    /**
     * Closes without propagating IOException; null is skipped so it can be called on streams that
     * were never opened.
     */
    private static void closeQuietly(Closeable c) {
        if(c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a multi-line summary: package name, version name joined to the version code by a dot,
     * API level, device model and current network name. A failure reading package info yields
     * "Unknown" as the version instead of aborting.
     */
    public static String buildDeviceInfo(Context hostContext) {
        String appVersion;
        try {
            PackageInfo pInfo = hostContext.getPackageManager().getPackageInfo(hostContext.getPackageName(), 0);
            appVersion = pInfo.versionName + "." + SystemHelper.getVersionCode(pInfo);
        } catch (Exception e) {
            e.printStackTrace();
            appVersion = "Unknown";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(hostContext.getPackageName()).append("\n");
        builder.append("Version ").append(appVersion).append("\n\n");
        builder.append("Android API ").append(Build.VERSION.SDK_INT).append("\n");
        builder.append("Model: ");

        String manafacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model string already starts with it; the
        // check is case-sensitive.
        if (!model.startsWith(manafacturer))
            builder.append(manafacturer).append(" ");
        builder.append(model).append("\n");
        builder.append("Network: ").append(NetworkStateReceiver.getNetworkName()).append("\n");

        return builder.toString();
    }

    /**
     * Reads debug.txt from the internal files directory as INI-style text and returns every
     * key=value pair under the section named after this package, with keys lowercased. Returns
     * null when the directory is missing or not writable, or when the file is missing, unreadable
     * or empty. Three recognised keys also update the static flags and ApiEndpoint.baseUrl as they
     * are read.
     */
    public static Map<String, String> loadExternalSettings(Context hostContext) {
        File storage = hostContext.getFilesDir();
        String path;

        if(storage != null && storage.canWrite())
            path = storage.getAbsolutePath() + "/debug.txt";
        else
            return null;

        List<String> lines = FileUtils.readLines(path, null);
        if(lines == null || lines.isEmpty())
            return null;
        Log.i("DS_Debug", "External setting file exist!");

        Map<String, String> config = new HashMap<>();
        // Starts false, so pairs before the first section header are ignored.
        boolean isProperSection = false;

        for(String line : lines) {
            line = line.trim();

            // Commentary line
            if(line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
                continue;

            // Section line
            else if(line.startsWith("[")) {
                // Strips every bracket in the line; the header then applies to all following lines
                // until the next header.
                String section = line.replaceAll("[\\[\\]]", "");
                isProperSection = section.equals(hostContext.getPackageName());
                continue;
            }

            if(!isProperSection)
                continue;

            // A limit of 2 splits only at the first '=', so "k=a=b" gives key "k" and value "a=b";
            // lines without '=' are skipped.
            String[] split = line.split("=", 2);
            if(split.length < 2)
                continue;

            String key = split[0].trim().toLowerCase();
            String value = split[1].trim();
            // Stored before the switch, so every pair is returned whether or not its key matches a
            // known hash; a repeated key keeps its last value.
            config.put(key, value);

            // Keys are matched by their hash code
            switch (key.hashCode()) {
                case 95458899:
                    Log.v("DS_Debug", "Debug mode: " + value);
                    // Flags set here are in memory only; unlike setDebugMode, nothing is written
                    // to preferences.
                    debugMode = ConvertUtils.parseBoolean(value);
                    break;

                case 109801339:
                    Log.v("DS_Debug", "Super user: " + value);
                    superUserMode = ConvertUtils.parseBoolean(value);
                    break;

                case 116079:
                    Log.v("DS_Debug", "Test URL: " + value);
                    // The value is used as given, without the http and /API/ normalisation the
                    // config dialog applies.
                    ApiEndpoint.baseUrl = value;
                    break;

                default:
            }
        }

        return config;
    }

    /**
     * Updates the shared flag and stores it under "debugMode" in the "settings" preferences; apply
     * writes asynchronously, so the stored value may land after this returns.
     */
    public static void setDebugMode(Context context, boolean enable) {
        debugMode = enable;

        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("debugMode", enable);
        editor.apply();
    }

    /**
     * Installs the tap console on the given view, replacing any touch listener already set there.
     * A null listener becomes one whose handleCommand declines everything, leaving only the
     * built-in commands.
     */
    public static void attachDebugTrigger(View decor, DebugTouchListener listener) {
        if(listener == null)
            listener = new DebugTouchListener() {
                @Override
                public boolean handleCommand(String command) {
                    return false;
                }
            };

        decor.setOnTouchListener(listener);
    }

    /**
     * Shows a form prefilled from debugMode and ApiEndpoint.baseUrl. Save applies the values in
     * memory at once, then tries to persist them to debug.txt in the format loadExternalSettings
     * reads. Remove restores the default URL, clears debug mode and deletes the file.
     */
    @SuppressLint("SetTextI18n")
    public static void showConfigDialog(final Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = (int)DisplayHelper.dpToPx(20);
        layoutParams.leftMargin = (int)DisplayHelper.dpToPx(20);
        layoutParams.rightMargin = (int)DisplayHelper.dpToPx(20);

        final CheckBox checkBox = new CheckBox(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));
        checkBox.setChecked(debugMode);
        checkBox.setText("Debug mode");

        final EditText editText = new EditText(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light));
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        editText.setPrivateImeOptions("defaultInputmode=english;");
        editText.setSingleLine();
        editText.setHint("Server URL (empty is default)");
        editText.setText(ApiEndpoint.baseUrl);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(checkBox, layoutParams);
        linearLayout.addView(editText, layoutParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light))
                .setTitle("Configuration")
                .setView(linearLayout)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url = editText.getText().toString();
                        if(url.isEmpty()) // default
                            url = "http://api.service-host.example:9120/API/";
                        else {
                            // make valid url
                            if(!url.startsWith("http"))
                                url = "http://" + url + "/API/";
                        }
                        ApiEndpoint.baseUrl = url;

                        // Assigned directly rather than through setDebugMode, so this dialog
                        // leaves the stored debugMode preference as it was.
                        debugMode = checkBox.isChecked();

                        // The package-name section header is what loadExternalSettings matches on
                        // the next load.
                        String config = "# In app configuration\n" +
                                "[" + context.getPackageName() + "]\n" +
                                "debug=" + debugMode + "\n" +
                                "url=" + ApiEndpoint.baseUrl;

                        boolean saveResult = false;
                        File storage = context.getFilesDir();
                        if(storage != null) {
                            String path = storage.getAbsolutePath() + "/debug.txt";
                            saveResult = FileUtils.saveString(config, path);
                        }

                        // A failed or skipped save leaves the in-memory changes active, hence the
                        // "temporarily applied" message.
                        if(saveResult)
                            DisplayHelper.showToast(context, "Configuration saved", Toast.LENGTH_SHORT);
                        else
                            DisplayHelper.showToast(context, "Configuration temporarily applied", Toast.LENGTH_SHORT);

                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Also resets the in-memory values so removal takes effect at once, not
                        // only after the next load.
                        ApiEndpoint.baseUrl = "http://api.service-host.example:9120/API/";
                        debugMode = false;

                        File storage = context.getFilesDir();
                        if(storage != null) {
                            String path = storage.getAbsolutePath() + "/debug.txt";
                            // The delete result is ignored; the toast is shown either way.
                            FileUtils.deleteFileByPath(path);
                        }

                        DisplayHelper.showToast(context, "Configuration removed", Toast.LENGTH_SHORT);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);

        builder.show();
    }
}
