/*
 * Lets the user pick the app's language from a spinner whose entries come from the language_names
 * array; the matching code sits at the same index in language_codes. onResume selects the entry
 * for the stored preference. onItemSelected saves a new choice to cApplicationData and applies it,
 * and when that reports a change it restarts the host activity so its strings are reloaded. A
 * counter shared by these two methods keeps the spinner's own selection after resume from being
 * taken as a user choice.
 */
package uk.co.ixnenex.innovise.servicetrac.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import uk.co.ixnenex.innovise.servicetrac.R;
import uk.co.ixnenex.innovise.servicetrac.processclasses.cApplicationData;

/**
 * A settings tab fragment to display the tab that provides settings fields for setting the language.
 */
public class cLanguageTabFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "cLanguageTabFragment";
    
    private Spinner spLanguage;

    /**
     * Counts selection events since the last resume. Values of 1 or less are ignored by
     * onItemSelected.
     */
    private int mintSpinnerSelctionCount;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View oView = inflater.inflate(R.layout.tab_settings_language, container, false);

            spLanguage = (Spinner)oView.findViewById(R.id.languagetab_spLanguage);
            String[] languageArray = getResources().getStringArray(R.array.language_names);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, languageArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spLanguage.setAdapter(adapter);
            spLanguage.setOnItemSelectedListener(this);

            return oView;
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreateView()", getActivity(), ex);
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The count is reset on every resume, so the selection made below is treated as the
            // first event and is ignored. If no selection event will fire, the count starts at one.
            mintSpinnerSelctionCount = 0;
            // Layout state and position are captured before setSelection runs, so the check after
            // the loop can tell whether the spinner will report a selection.
            boolean blnLaidOut = ViewCompat.isLaidOut(spLanguage);
            int intOldPosition = spLanguage.getSelectedItemPosition();

            String[] languageCodes = getResources().getStringArray(R.array.language_codes);
            String strCurrentCode = cApplicationData.sharedApplicationData(getActivity()).getLanguagePreference();
            for (int i = 0; i < languageCodes.length; i++) {
                //special case for when no language preference exists (i.e. app hasn't been used yet).
                if (strCurrentCode == null || strCurrentCode.isEmpty() == true) {
                    if (languageCodes[i] == null || languageCodes[i].isEmpty() == true) {
                        spLanguage.setSelection(i);
                        break;
                    }
                }
                else {
                    if (languageCodes[i] != null && languageCodes[i].isEmpty() == false) {
                        // Comparison ignores case, so a stored "FR" matches a code "fr". Entries
                        // with empty codes are skipped in this branch.
                        if (strCurrentCode.equalsIgnoreCase(languageCodes[i])) {
                            spLanguage.setSelection(i);
                            break;
                        }
                    }
                }
            }
            // For example, if the spinner is laid out and already shows the stored language, the
            // position is unchanged and no event is expected. Starting the count at 1 lets the
            // user's next pick, which brings it to 2, be handled.
            if (blnLaidOut && spLanguage.getSelectedItemPosition() == intOldPosition) {
                mintSpinnerSelctionCount = 1;
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume()", getActivity(), ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //Handle selected language change.
        try {
            mintSpinnerSelctionCount++;

            //ignore the first selection event after resuming
            if (mintSpinnerSelctionCount <= 1) {
                return;
            }

            String[] languageCodes = getResources().getStringArray(R.array.language_codes);
            String strCode = null;
            // A position outside the codes array leaves the code null, which is saved as no
            // preference.
            if (position > -1 && position < languageCodes.length) {
                strCode = languageCodes[position];
            }

            //Save change.
            cApplicationData.sharedApplicationData(getActivity()).setLanguagePreference(getActivity(), strCode);

            //Apply change.
            if (cApplicationData.ApplySelectedLanguageToUI(getActivity()) == true) {
                //Refresh the activity to update all strings with the new language.
                Intent myIntent = getActivity().getIntent();
                // The restarted activity reuses its own intent with this extra added, then finish
                // and startActivity replace the current instance.
                myIntent.putExtra("selected_tab", 20);
                getActivity().finish();
                getActivity().startActivity(myIntent);
            }
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onItemSelected()", getActivity(), ex);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //Handle default case - no selected language code.
        try {
            // Clears the preference and applies it without restarting the activity, unlike
            // onItemSelected.
            cApplicationData.sharedApplicationData(getActivity()).setLanguagePreference(getActivity(), null);
            cApplicationData.ApplySelectedLanguageToUI(getActivity());
        }
        catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onNothingSelected()", getActivity(), ex);
        }
    }
}
