/*
 * Builds and runs the settings screen: a list of rows for screen orientation, zoom controls,
 * downloaded-data size, storage location, start screen, auto-delete, the ad-removal purchase and
 * restore, rating, sharing, more apps, and an info row. onCreateView fills settingItems in a fixed
 * order and hands them to SettingsAdapter, which draws each row and writes changes straight into
 * AppUtils preferences. The storage spinner may move downloaded files between internal and
 * external folders on a background thread. refreshSettings then recomputes the folder size shown
 * in row 2 and, when asked, checks each downloaded chapter against the files on disk. Purchase and
 * restore talk to the billing service held in AppUtils.webClient and mark row 7 with a check mark.
 */
package com.zallaza.manga_spanish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallaza.manga_spanish.R;
import com.zallaza.manga_spanish.segmented.SegmentedRadioGroup;
import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;
import com.zallaza.manga_spanish.util.MangaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Fragment de la clase Settings
public final class SettingsFragment extends Fragment {

    /**
     * One row of the settings list; iconRes also serves as the row's identity, because the adapter
     * and click handler pick behaviour by comparing it with drawable ids, and 0 marks a blank
     * spacer row.
     */
    public final class SettingItem {

        /**
         * Label shown in the row's title view; empty for spacer rows.
         */
        public String title;
        /**
         * Text in the row's value view, such as the human-readable folder size for the data row or
         * the price or a check mark for the ad row.
         */
        public String value;
        /**
         * Drawable id shown as the icon and used to pick the row's controls and click action; 0
         * means spacer.
         */
        public int iconRes;

        /**
         * Keeps the given icon, title and value as they are; the argument order is icon, title,
         * value.
         */
        public SettingItem(int icon, String name, String text) {
            super();
            iconRes = icon;
            title = name;
            value = text;
        }

    }

    /**
     * Draws settings rows and also listens to the storage spinner, so choosing internal or
     * external storage ends up in onItemSelected below.
     */
    final class SettingsAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {
        /**
         * Context used to inflate rows, build dialogs and resolve storage folders.
         */
        Context context;

        /**
         * The same list object as the fragment's settingItems, so value changes made there show up
         * after notifyDataSetChanged.
         */
        private List<SettingItem> items;
        /**
         * Always R.layout.cell_setting; the textViewResourceId passed to the constructor is
         * ignored.
         */
        private int layoutRes;

        /**
         * Binds the fixed cell layout to the given list; the second argument has no effect on the
         * layout used.
         */
        public SettingsAdapter(Context context, int textViewResourceId, List<SettingItem> list) {
            super(context, R.layout.cell_setting, list);

            this.items = list;
            layoutRes = R.layout.cell_setting;
            this.context = context;
        }

        /**
         * Spacer rows (iconRes 0) report disabled, so the list neither highlights them nor passes
         * their clicks to the item listener.
         */
        @Override
        public final boolean isEnabled(int position) {
            return items.get(position).iconRes != 0;
        }

        /**
         * Builds one row by showing the title, value and icon, then adding the control that
         * belongs to the row's icon: a spinner, a two-button radio group or the segmented
         * orientation control.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // A new view is inflated for each call rather than reusing convertView, so every row
            // starts from the layout's defaults and listeners from older rows are not carried
            // over.
            v = LayoutInflater.from(context).inflate(layoutRes, null);

            final SettingItem item = items.get(position);

            ImageView imageView = (ImageView) v.findViewById(R.id.item_icon);
            TextView titleText = (TextView) v.findViewById(R.id.item_title);
            TextView valueText = (TextView) v.findViewById(R.id.item_value);
            Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
            SegmentedRadioGroup segmented = (SegmentedRadioGroup) v.findViewById(R.id.segmentControl);
            RadioGroup radioButtons = (RadioGroup) v.findViewById(R.id.radioZoom);

            // Reset the common views first; spinner starts hidden and is shown only for the
            // storage and start-screen rows.
            imageView.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            valueText.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);

            // Spacer row: a transparent background with everything hidden leaves an empty gap
            // between groups of settings.
            if (item.iconRes == 0) {
                v.setBackgroundResource(R.drawable.transparent);
                imageView.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                valueText.setVisibility(View.GONE);
                segmented.setVisibility(View.GONE);
                radioButtons.setVisibility(View.GONE);
            } else {
                // Regular row: fill in icon and texts; INVISIBLE rather than GONE keeps the
                // segmented and radio controls in the layout so they can be shown by the branches
                // below.
                imageView.setImageResource(item.iconRes);
                titleText.setText(item.title);
                valueText.setText(item.value);
                segmented.setVisibility(View.INVISIBLE);
                radioButtons.setVisibility(View.INVISIBLE);
            }

            // Storage row: spinner entries come from R.array.storage_array, and the title is
            // anchored left of the spinner so long titles do not run under it.
            if (item.iconRes == R.drawable.storage) {
                spinner.setVisibility(View.VISIBLE);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                        R.array.storage_array, R.layout.spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.spinner);
                // A true storage option maps to entry 0 and false to entry 1, matching
                // onItemSelected, which saves arg2 == 0; selection is set with animate false
                // before the listener is attached.
                if (AppUtils.getStorageOption(context)) {
                    spinner.setSelection(0, false);
                } else {
                    spinner.setSelection(1, false);
                }
                // The adapter itself handles this spinner, so a new choice runs onItemSelected and
                // may start a file transfer.
                spinner.setOnItemSelectedListener(this);
            }

            // Start-screen row: offers the four section titles and stores the chosen position as
            // the default screen.
            if (item.iconRes == R.drawable.default_screen) {
                spinner.setVisibility(View.VISIBLE);
                String list[] = new String[]{getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4)};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.spinner);
                // The saved value is used directly as the spinner position, so it must be in the
                // range 0 to 3 to match the four entries.
                spinner.setSelection(AppUtils.getDefaultScreen(context), false);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public final void onItemSelected(AdapterView<?> arg0, View arg1,
                            int arg2, long arg3) {
                        // Saves the picked position, 0 to 3, with no further checks or refresh.
                        AppUtils.setDefaultScreen(context, arg2);
                    }

                    @Override
                    public final void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
            }

            // Auto-delete row: reuses the on/off radio group and keeps the title to its left.
            if (item.iconRes == R.drawable.auto_delete) {
                radioButtons.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.radioZoom);

                // Only the ON button is read and written; checking the other button in the same
                // RadioGroup unchecks ON, which fires this listener with false.
                RadioButton onButton = (RadioButton) v.findViewById(R.id.radioON);
                onButton.setChecked(AppUtils.isAutoDelete(getActivity()));
                // Each change of the ON button is written at once to the auto-delete preference.
                onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public final void onCheckedChanged(CompoundButton arg0, boolean value) {
                        AppUtils.setAutoDelete(getActivity(), value);
                    }
                });
            }

            // Orientation row: selects the segment that matches the saved orientation before its
            // listener is attached, so this initial check does not write the preference back.
            if (item.iconRes == R.drawable.orientation) {
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.segmentControl);
                // Only the two sensor-based fixed orientations get their own segment; any other
                // saved value, including SCREEN_ORIENTATION_SENSOR, shows as the both option.
                switch (AppUtils.getScreenOrientation(getActivity())) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        segmented.check(R.id.btnLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        segmented.check(R.id.btnPortrait);
                        break;
                    default:
                        segmented.check(R.id.btnBoth);
                        break;
                }

                // The segmented control is shown only for this row; other regular rows keep it
                // invisible.
                segmented.setVisibility(View.VISIBLE);
                // add a listener for when a new orientation is selected
                segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(RadioGroup group,
                            int checkedId) {
                        // Maps the checked segment to an ActivityInfo constant and saves it; an
                        // unknown id leaves the preference unchanged.
                        if (checkedId == R.id.btnLandscape) {
                            AppUtils.setScreenOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.btnPortrait) {
                            AppUtils.setScreenOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.btnBoth) {
                            AppUtils.setScreenOrientation(getActivity(), ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }

                        // Reads the value back from AppUtils and applies it to the host activity
                        // so the new orientation takes effect without a restart.
                        activity.setRequestedOrientation(AppUtils.getScreenOrientation(getActivity()));
                    }

                });
            }

            // Zoom row: same on/off radio group as auto-delete, bound to the zoom-controls
            // preference instead.
            if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                radioButtons.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(
                        RelativeLayout.LEFT_OF, R.id.radioZoom);

                // As with auto-delete, only the ON button's state drives the preference.
                RadioButton onButton = (RadioButton) v.findViewById(R.id.radioON);
                onButton.setChecked(AppUtils.isZoomControls(getActivity()));
                onButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public final void onCheckedChanged(CompoundButton arg0, boolean value) {
                        AppUtils.setZoomControls(getActivity(), value);
                    }
                });
            }

            // The row is returned fully bound; nothing is cached, so the next getView for this
            // position rebuilds it.
            return v;
        }

        /**
         * Handles a storage choice: position 0 is internal app storage and position 1 is external
         * storage. Updates the AppUtils folders and saved option, then either offers to move
         * existing downloads or just refreshes the size row.
         */
        @Override
        public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The old folders are captured before anything changes, because the transfer and the
            // rollback below both need them after AppUtils fields have been overwritten.
            final String oldStorageDir = AppUtils.storageDir;
            final String oldCoverDir = AppUtils.coverDir;

            // External storage: requires mounted storage, tries the downloads folder of the app's
            // external files directory, then the external files root, and warns if both fail.
            if (arg2 == 1) {
                // With no mounted external storage nothing is changed; the dialog explains and the
                // list is redrawn, which puts the spinner back to the saved option.
                if (!AppUtils.isExternalStorageMounted()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setMessage(getString(R.string.sdcard_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Redraw the rows so the spinner shows the still-saved storage option again.
                    adapter.notifyDataSetChanged();
                    return;
                }
                // getExternalFilesDir can return null, and calling getPath on null throws, which
                // sends control to the fallback below.
                try {
                    AppUtils.storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MangaDownload";
                    AppUtils.coverDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MangaCover";
                } catch (Exception e) {
                    // Fallback to the root of the app's external files directory, with the same
                    // subfolder names.
                    try {
                        AppUtils.storageDir = context.getExternalFilesDir(null).getPath() + "/MangaDownload";
                        AppUtils.coverDir = context.getExternalFilesDir(null).getPath() + "/MangaCover";
                    } catch (Exception e1) {
                        // Both external paths failed: warn, redraw to the saved option and leave
                        // AppUtils folders untouched.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setMessage(getString(R.string.sdcard_msg));
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                // Internal storage: both folders sit under the app's private files directory.
                AppUtils.storageDir = context.getFilesDir().getPath() + "/MangaDownload";
                AppUtils.coverDir = context.getFilesDir().getPath() + "/MangaCover";
            }

            // true is saved for internal storage and false for external, the same mapping getView
            // uses to pick the spinner position.
            AppUtils.setStorageOption(context, arg2 == 0);

            // Row 2 holds the size text from refreshSettings, produced by
            // FileUtils.byteCountToDisplaySize; only an empty folder gives a value starting with 0
            // (0 bytes gives "0 bytes"), so any downloaded data leads to the move dialog. The
            // initial "...KB" text also counts as non-empty.
            if (!settingItems.get(2).value.startsWith("0")) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.change_storage_msg));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Measure what would be moved; a missing old folder counts as 0 bytes.
                        long size = 0;
                        File dir = new File(oldStorageDir);
                        if (dir.exists()) {
                            size = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                        }
                        // Passes the new storage option and the old folder's size to
                        // AppUtils.hasSpaceAbove; a false result aborts the move and shows which
                        // side is short of space.
                        if (!AppUtils.hasSpaceAbove(AppUtils.getStorageOption(context), size)) {
                            activity.runOnUiThread(new Runnable() {

                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle(getString(R.string.transfer_fail_msg));
                                    alertDialog.setMessage(AppUtils.getStorageOption(context) ? getString(R.string.not_enough_phone_msg)
                                            : getString(R.string.not_enough_sd_msg));
                                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            activity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    refreshSettings(true);
                                                }

                                            });
                                        }
                                    });
                                    alertDialog.show();
                                    // Nothing moves, so the old folders and option stay in use.
                                    AppUtils.storageDir = oldStorageDir;
                                    AppUtils.coverDir = oldCoverDir;
                                    // Saves the opposite of the new choice: after picking external
                                    // (arg2 1, saved false) this saves true again, restoring
                                    // internal.
                                    AppUtils.setStorageOption(context, arg2 != 0);
                                    adapter.notifyDataSetChanged();
                                }

                            });
                        } else {
                            // Non-cancelable progress dialog stays up until the worker thread's
                            // finally block dismisses it.
                            final ProgressDialog progress = ProgressDialog.show(getActivity(),
                                    getString(R.string.tranfer_msg), getString(R.string.wait_msg),
                                    false, false);
                            // Copying runs off the UI thread; UI updates from it go through
                            // activity.runOnUiThread.
                            final Thread thread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Each folder is copied before it is deleted, so if a copy
                                        // throws, that source folder is kept and the remaining
                                        // steps are skipped.
                                        org.apache.commons.io.FileUtils.copyDirectory(new File(oldStorageDir), new File(AppUtils.storageDir));
                                        org.apache.commons.io.FileUtils.deleteDirectory(new File(oldStorageDir));
                                        org.apache.commons.io.FileUtils.copyDirectory(new File(oldCoverDir), new File(AppUtils.coverDir));
                                        org.apache.commons.io.FileUtils.deleteDirectory(new File(oldCoverDir));
                                    } catch (final Exception e) {
                                        // Show the error text only when the exception carries a
                                        // message; the stack trace is printed either way.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (e.getLocalizedMessage() != null) {
                                                    Toast.makeText(
                                                            context,
                                                            "ERROR: " + e.getLocalizedMessage(),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }

                                        });
                                        e.printStackTrace();
                                    } finally {
                                        // Whether the move succeeded or failed, close the progress
                                        // dialog and run a full refresh so sizes and chapter
                                        // states reflect the folders now in AppUtils.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                progress.dismiss();
                                                refreshSettings(true);
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    }
                });
                // Declining the move keeps the new storage setting without copying, and the full
                // refresh then counts chapter pages against the new, possibly empty, folder.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshSettings(true);
                            }

                        });
                    }
                });
                alertDialog.show();
            } else {
                // Nothing to move: just refresh with chapter checking so the size row and download
                // states match the new folder.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshSettings(true);
                    }

                });
            }

        }

        /**
         * No selection needs no action; the saved option stays as it was.
         */
        @Override
        public final void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Row models in display order. Other code reads fixed positions: index 2 is the data-size row
     * and index 7 the ad-removal row, so the order built in onCreateView must keep those places.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
    /**
     * Created in onCreateView; used by refreshSettings, the item clicks and onActivityResult to
     * redraw rows.
     */
    SettingsAdapter adapter;

    /**
     * Host activity captured in onCreateView, falling back to AppUtils.currentActivity; worker
     * threads post UI work through it.
     */
    Activity activity;
    private ListView listView;

    /**
     * Plain factory with no arguments; all setup happens in onCreateView.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment f = new SettingsFragment();
        return f;
    }

    // Este es el método que compila los datos a la vista del fragmento.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the settings layout without attaching it; the fragment manager adds it to the
        // container.
        View v = inflater.inflate(R.layout.settings, container, false);

        // getActivity can be null when the view is built while the fragment is detached, so the
        // activity AppUtils last stored is used instead.
        activity = getActivity() == null ? AppUtils.currentActivity : getActivity();

        // The ad-removal price is cached in the MangaInfo preferences under removeads, with a
        // fixed default string used until the store has answered once.
        SharedPreferences pref = activity.getSharedPreferences("MangaInfo", Context.MODE_PRIVATE);
        String price = pref.getString("removeads", "$2.25");

        // Get current price of remove ads
        try {
            // Ask the billing service for the current price only when a service connection exists
            // and AppUtils.initialized is still false; otherwise the cached price or the check
            // mark is shown.
            if (AppUtils.webClient != null && !AppUtils.initialized) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                // Billing API version 3 query for in-app products, limited to the single SKU
                // removeads.
                Bundle skuDetails = AppUtils.webClient.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                // RESPONSE_CODE 0 means success; any other code leaves the cached price in place.
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Each entry is a JSON string; only the removeads entry updates the shown
                    // price and the cache.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String p = object.getString("price");
                        if (sku.equals("removeads")) {
                            price = p;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("removeads", p);
                            editor.apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows are added below in a fixed order; index 2 (data size) and 7 (ads) are referenced by
        // position elsewhere.
        listView = (ListView) v.findViewById(R.id.listSetting);

        // Orientation and zoom rows carry no value text because their controls show the state.
        settingItems.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        settingItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        // The size text starts as a placeholder until refreshSettings fills in the measured folder
        // size.
        settingItems.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        settingItems.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));

        // First spacer row (icon 0): it separates the preference rows from the purchase and store
        // rows and cannot be clicked.
        settingItems.add(new SettingItem(0, "", ""));
        // A check mark replaces the price when AppUtils.initialized is already true, which is also
        // what the purchase and restore paths below set.
        if (AppUtils.initialized) {
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "✔"));
        } else {
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), price));
        }

        settingItems.add(new SettingItem(R.drawable.restore, getString(R.string.setting_restore), ""));
        settingItems.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        settingItems.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        settingItems.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // Info row shows a fixed version text and has no click action.
        settingItems.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.4.7"));

        // Adapter and list share settingItems, so later value changes only need
        // notifyDataSetChanged.
        adapter = new SettingsAdapter(getActivity(), R.layout.cell_setting, settingItems);

        listView.setAdapter(adapter);

        // Clicks are dispatched by the row's icon id, not by position, so rows can be reordered
        // without changing this handler, apart from the fixed indexes 2 and 7.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Data row: after confirmation, stops every download in the DOWNLOAD list, resets
                // its chapters, empties the storage folder and clears the list.
                if (settingItems.get(arg2).iconRes == R.drawable.db) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage(getString(R.string.delete_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            try {
                                // Each manga in the DOWNLOAD list gets its download cancelled and
                                // every chapter reset to state 0 with no downloaded pages, and the
                                // result is saved before any files are removed.
                                for (String manga_id : AppUtils.getManager(getActivity()).getList("DOWNLOAD")) {
                                    AppUtils.cancelDownload(manga_id);
                                    Manga manga = MangaStore.get(manga_id);
                                    if (manga != null) {
                                        manga.downloading = false;
                                        for (Manga.Chapter chapter : manga.chapters) {
                                            // State 0 with an empty page list makes each chapter
                                            // look never downloaded after the files go.
                                            chapter.state = 0;
                                            chapter.downloadedPages = 0;
                                            chapter.pages.clear();
                                        }
                                        manga.storageSize = "";
                                        MangaStore.save(manga);
                                    }
                                }
                                // Removes the folder's contents but keeps the folder itself; cover
                                // images in coverDir are not touched.
                                org.apache.commons.io.FileUtils.cleanDirectory(new File(AppUtils.storageDir));
                                // Clearing the list after the reset means refreshSettings(true)
                                // finds no downloads left to check and only updates the size row.
                                AppUtils.getManager(getActivity()).putList("DOWNLOAD", new ArrayList<String>());

                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        refreshSettings(true);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

                // Rating row: tries the store app's market URI first and falls back to the web
                // page when no app can handle it.
                if (settingItems.get(arg2).iconRes == R.drawable.rating) {
                    try {
                        // ActivityNotFoundException is thrown when no installed app handles the
                        // market scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }

                // Share row: sends a plain-text link to the app's store page through the system
                // chooser.
                if (settingItems.get(arg2).iconRes == R.drawable.share) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }

                // More-apps row: opens a publisher search, with the same market-then-web fallback
                // as rating.
                if (settingItems.get(arg2).iconRes == R.drawable.more) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example-Studio")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example-Studio")));
                    }
                }

                // Ad row: starts a purchase only when not already bought and a billing connection
                // exists.
                if (settingItems.get(arg2).iconRes == R.drawable.ads) {
                    if (AppUtils.initialized) {
                        return;
                    }
                    if (AppUtils.webClient == null) {
                        return;
                    }
                    try {
                        // Requests a buy intent for the removeads in-app product using billing API
                        // version 3.
                        Bundle nBundle = AppUtils.webClient.getBuyIntent(3, activity.getPackageName(), "removeads", "inapp", "Example-Studio");
                        PendingIntent pendingIntent = nBundle.getParcelable("BUY_INTENT");
                        int response = nBundle.getInt("RESPONSE_CODE");

                        // Only RESPONSE_CODE 0 carries a usable BUY_INTENT; other codes are
                        // ignored silently.
                        if (response == 0) {
                            // Request code 1001 is the value onActivityResult checks to recognise
                            // this purchase flow.
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (SendIntentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Restore row: asks the billing service for owned in-app products and marks the ad
                // purchase when removeads is among them.
                if (settingItems.get(arg2).iconRes == R.drawable.restore) {
                    if (AppUtils.initialized) {
                        return;
                    }

                    if (AppUtils.webClient == null) {
                        return;
                    }

                    try {
                        // A null continuation token requests the first page of owned purchases
                        // only.
                        Bundle ownedItems = AppUtils.webClient.getPurchases(3, activity.getPackageName(), "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            // The three lists are parallel; only the SKU list is read here.
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                            // Stops at the first owned SKU that equals removeads ignoring case.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                if (ownedSkus.get(i).equalsIgnoreCase("removeads")) {
                                    // Setting this flag also makes later clicks on the ad and
                                    // restore rows return early.
                                    AppUtils.initialized = true;
                                    break;
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Either result is reported in a dialog; success also updates row 7 and tells
                    // MainActivity to remove ads.
                    if (AppUtils.initialized) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Index 7 is the ad row in the order built above.
                                settingItems.get(7).value = "✔";
                                adapter.notifyDataSetChanged();
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setMessage("All in-app products has been restored");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                                ((MainActivity) getActivity()).removeAds();
                            }
                        });
                    } else {
                        // No matching product: only an informational dialog, the flag stays false.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                                alertDialog.setMessage("No in-app products has been restored");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        });
                    }
                }
            }

        });

        refreshSettings(false);

        return v;
    }

    /**
     * Finishes the buy flow started with request code 1001: on RESULT_OK the purchase JSON is
     * parsed and, if it names removeads, the flag and row 7 are updated.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored here.
        if (requestCode == 1001) {
            // The response code and signature are read but the decision below uses only resultCode
            // and the productId.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Cancelled or failed purchases (any result other than RESULT_OK) show nothing.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // purchaseData is the INAPP_PURCHASE_DATA JSON string; productId identifies
                    // what was bought.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // Matched ignoring case, like the restore path.
                    if (sku.equalsIgnoreCase("removeads")) {
                        AppUtils.initialized = true;
                        settingItems.get(7).value = "✔";
                        adapter.notifyDataSetChanged();
                    }
                    // The thank-you dialog is shown after any parsed purchase, even one for a
                    // different product.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } catch (JSONException e) {
                    // Malformed purchase JSON leaves the flag unchanged and reports the failure.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Failed to parse purchase data.");
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the host which section is showing; the cast requires the host to be MainActivity.
     */
    @Override
    public final void onAttach(Activity activity) {
        // Section number 5 identifies the settings screen to MainActivity.onSectionAttached.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(5);
    }

    /**
     * Shows a wait dialog while a worker thread measures the storage folder into row 2 and, when
     * check is true, stops listed downloads and resets each chapter's state and page count from
     * the files actually present.
     */
    private void refreshSettings(final boolean check) {
        // Non-cancelable, so the user cannot interact with settings until the finally block below
        // dismisses it.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.wait_msg), false, false);
        // Disk scanning and saving run off the UI thread; only row updates and dismissing the
        // dialog are posted back.
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A missing storage folder is reported as 0, which displays as "0 bytes" and
                    // lets onItemSelected skip the move dialog.
                    long size = 0;
                    File dir = new File(AppUtils.storageDir);
                    if (dir.exists()) {
                        size = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                    }
                    // Turns the byte count into text with whole units, for example 2,500,000 bytes
                    // becomes "2 MB".
                    final String humanSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
                    // The row update is posted so the list is only touched on the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            settingItems.get(2).value = humanSize;
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // Only callers that changed or cleared storage pass true; the first refresh
                    // from onCreateView only measures the size.
                    if (check) {
                        // Every manga in the DOWNLOAD list has its download cancelled and its
                        // chapters rechecked against storageDir.
                        for (String manga_id : AppUtils.getManager(getActivity()).getList("DOWNLOAD")) {
                            AppUtils.cancelDownload(manga_id);
                            Manga manga = MangaStore.get(manga_id);
                            if (manga != null) {
                                manga.downloading = false;
                                for (Manga.Chapter chapter : manga.chapters) {
                                    // A chapter in state 2 drops to 1 before counting, so it
                                    // returns to 2 only if all its page files are still found.
                                    if (chapter.state == 2) {
                                        chapter.state = 1;
                                    }
                                    // Chapters in state 0 are not scanned and end with 0
                                    // downloaded pages.
                                    int dpages = 0;
                                    // Example: a chapter in state 1 or 2 with 10 pages and 7 files
                                    // found ends in state 1 with 7 pages; with all 10 found it
                                    // ends in state 2.
                                    if (chapter.state == 1) {
                                        for (Manga.PageImage page : chapter.pages) {
                                            // A page counts as downloaded when AppUtils finds its
                                            // stored file under the current storage folder.
                                            if (AppUtils.getStoredFilePath(page.path, AppUtils.storageDir) != null) {
                                                dpages++;
                                            }
                                        }
                                    }
                                    // Overwrites the stored count with what is actually on disk.
                                    chapter.downloadedPages = dpages;
                                    // A chapter with an empty page list stays below state 2,
                                    // because dpages must be above 0.
                                    if (dpages > 0 && dpages == chapter.pages.size()) {
                                        chapter.state = 2;
                                    }
                                }
                                // Size text for one manga comes from its own subfolder, named by
                                // the manga id, under storageDir.
                                manga.storageSize = AppUtils.loadSizeText(AppUtils.storageDir + "/" + manga_id);
                                MangaStore.save(manga);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception so the wait dialog never stays open.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
