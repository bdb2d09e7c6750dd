/*
 * Shows the app's settings screen: a language row that opens a chooser dialog, plus six on/off
 * switches, each backed by a shared-preference flag. onCreateView builds a table of rows (name,
 * icon name, preference key) and keeps the container view. onViewCreated then calls
 * populateScrollView, which binds each row to views found by generated id names, so the table must
 * exist before binding. Toggling a switch records an analytics event, sends a local broadcast and
 * stores the flag. Choosing a language saves its name, switches the locale and restarts the host
 * activity.
 */
package com.draronia.android.fragments.typeSidebar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.draronia.android.R;
import com.draronia.android.ZiptApp;
import com.draronia.android.dialogs.ChooseLanguageDialog;
import com.draronia.android.extendables.BaseFragment;
import com.draronia.android.models.nexmo.Language;
import com.draronia.android.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsFragment extends BaseFragment
        implements ChooseLanguageDialog.OnLanguageSelected {

    /**
     * Column positions inside each String[] row of listOfSettings: display name, drawable resource
     * name and preference key.
     */
    private static final int NAME_OF_SETTING = 0;
    private static final int RESOURCE_OF_SETTING = 1;
    private static final int TAG_OF_SETTING = 2;


    /**
     * Rows in display order; a row's position decides which generated view ids it binds to, so the
     * order must match the layout. The list is a field that outlives the view, which is why it is
     * cleared before being refilled.
     */
    List<String[]> listOfSettings = new ArrayList<>();
    LinearLayout layoutToPopulate;


    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        return settingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get current language from Settings. If none, set it to default language of the phone
        if (TextUtils.isEmpty(ZiptApp.getSharedPreferences().getCustomString("Language"))) {
            ZiptApp.getSharedPreferences().setCustomString("Language", Locale.getDefault().getDisplayName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Create a list with settings.
        // Each entry holds (name, icon_name, tag_name)
        listOfSettings.clear();

        // Row 0 is the language entry, and populateScrollView gives it no switch.
        listOfSettings.add(new String[]{getString(R.string.keyAppLanguage), "ic_settings_a", "languageSettingsKey"});
        listOfSettings.add(new String[]{getString(R.string.integrate_with_native_dialer), "ic_settings_d", "integrateWithNativeSettingsKey"});
        listOfSettings.add(new String[]{getString(R.string.keyShowcallfeedbackscreen), "ic_settings_f", "showCallFeedbackScreenSettingsKey"});
        listOfSettings.add(new String[]{getString(R.string.keyShowonlyZiptusers), "ic_settings_j", "showOnlyZiptUsersSettingsKey"});
        listOfSettings.add(new String[]{getString(R.string.keyShowAccountInvite), "ic_settings_i", "visibleAccountInfo"});
        listOfSettings.add(new String[]{getString(R.string.save_photos_to_library), "ic_settings_k", "saveMediaToGallery"});
        listOfSettings.add(new String[]{getString(R.string.low_bandwidth_calls), "ic_settings_l", "lowBandwidthCalls" });


        // Kept for populateScrollView and onLanguage, which look up views inside it after this
        // method returns.
        this.layoutToPopulate = (LinearLayout) rootView.findViewById(R.id.scrollview_settings);


        //Change language button
        RelativeLayout layoutOfLanguage = (RelativeLayout) rootView.findViewById(R.id.layoutSetting1);
        final ChooseLanguageDialog cld = ChooseLanguageDialog.getInstance();
        // Registers this fragment so the chosen language comes back through onLanguage.
        cld.setLanguageListener(this);
        layoutOfLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                cld.show(getActivity().getSupportFragmentManager(), "ChooseCountryDialog");

            }
        });

        return rootView;
    }

    /**
     * Method that fills the setting views of the main layout.
     */
    private void populateScrollView() {

        // Views are matched by building id names from the 1-based position: row i uses
        // icon_settingN, label_settingN and, except for the first row, switch_settingN, with N = i
        // + 1; e.g. row 6 binds switch_setting7. The layout must define each of these ids, because
        // a missing name resolves to 0 and the lookup then finds no view.
        for (int i = 0; i < listOfSettings.size(); i++) {
            // Turns the stored icon name, e.g. "ic_settings_a", into a drawable id at runtime.
            int drawable = getResources().getIdentifier(listOfSettings.get(i)[RESOURCE_OF_SETTING], "drawable", getActivity().getPackageName());
            final String name = listOfSettings.get(i)[NAME_OF_SETTING];
            final String tag = listOfSettings.get(i)[TAG_OF_SETTING];
            // Read for every row, including the language row; the value is used only when a switch
            // is bound.
            final boolean isSelected = ZiptApp.getSharedPreferences().getCustomBoolean(tag);


            int idOfIcon = getResources().getIdentifier("icon_setting" + (i + 1), "id", getActivity().getPackageName());
            ImageView icon_view = (ImageView) this.layoutToPopulate.findViewById(idOfIcon);
            icon_view.setImageResource(drawable);


            int idOfLabel = getResources().getIdentifier("label_setting" + (i + 1), "id", getActivity().getPackageName());
            TextView name_view = (TextView) this.layoutToPopulate.findViewById(idOfLabel);
            name_view.setText(name);

            // Shows the stored language name, which was set in onCreate or onLanguage.
            TextView labelLanguage = (TextView) this.layoutToPopulate.findViewById(R.id.label_language1);

            labelLanguage.setText(ZiptApp.getSharedPreferences().getCustomString("Language"));

            // Verify if it should be a switch or not (no switch for language button)
            if (i != 0) {


                int idOfSwitch = getResources().getIdentifier("switch_setting" + (i + 1), "id", getActivity().getPackageName());
                final SwitchCompat settingSwitch = (SwitchCompat) this.layoutToPopulate.findViewById(idOfSwitch);

                // Get the saved state of switch
                settingSwitch.setChecked(isSelected);
                // Customize the switch
                Tools.customizeSwitch(settingSwitch, getResources());

                // Copied into a final local because the anonymous listener below cannot capture
                // the changing loop variable.
                final int finalI = i;
                settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Customize the switch
                        Tools.customizeSwitch(settingSwitch, getResources());
                        ZiptApp.tracker().send(new HitBuilders.EventBuilder("Settings", "Settings changed").build());

                        Map<String, String> values = new HashMap<>();
                        String eventAttribute = "";
                        // Maps the row position to an analytics label; e.g. turning row 3 off
                        // yields the pair "Show only Zipt users" -> "No". Row 0 has no switch, so
                        // it never reaches this point.
                        switch (finalI) {
                            case 1:
                                eventAttribute = "Integrate with native dialer";
                                break;

                            case 2:
                                eventAttribute = "Show Call feedback screen";
                                break;

                            case 3:
                                eventAttribute = "Show only Zipt users";
                                break;

                            case 4:
                                eventAttribute = "Show account and invite";
                                break;
                            case 5:
                                eventAttribute = "Save photos to library";
                                break;
                            case 6:
                                eventAttribute = "Low bandwidth mode";
                                break;
                        }

                        values.put(eventAttribute, isChecked ? "Yes" : "No");


                        // Local broadcast with action action_change_settings, so receivers inside
                        // the app can react. It is sent before the new value is written below.
                        Intent inBroadcast = new Intent();
                        inBroadcast.setAction("action_change_settings");
                        inBroadcast.putExtra("visibleAccountInfo", true);
                        inBroadcast.putExtra("showOnlyZiptUsersSettingsKey", true);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(inBroadcast);

                        // Persists the switch state under the row's key, e.g. row 6 writes
                        // "lowBandwidthCalls"; populateScrollView reads the same key to restore
                        // the state.
                        ZiptApp.getSharedPreferences().setCustomBoolean(tag, isChecked);

                    }
                });

            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so listOfSettings and layoutToPopulate are already set when the
        // rows are bound.
        populateScrollView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reports the screen view to analytics each time the fragment attaches.
        Tools.trackScreen("Settings");
    }

    @Override
    public void onLanguage(Language language) {
        // Stores the display name shown in the label, while the locale below is built from the
        // language code.
        ZiptApp.getSharedPreferences().setCustomString("Language", language.getLanguageName());

        TextView labelLanguage = (TextView) this.layoutToPopulate.findViewById(R.id.label_language1);
        labelLanguage.setText(ZiptApp.getSharedPreferences().getCustomString("Language"));

        String languageToLoad = language.getLanguageCode();
        // Only the language code is used, so no country variant is set; the new locale becomes
        // both the JVM default and the resource configuration's locale.
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config,
                getActivity().getBaseContext().getResources().getDisplayMetrics());
        // Restart the activity so the new locale is applied
        Intent mIntent = getActivity().getIntent();
        // Views already on screen keep their old strings, so the activity is finished and
        // relaunched with its original intent to reload everything, this fragment included, in the
        // new language.
        getActivity().finish();
        startActivity(mIntent);

    }

}
