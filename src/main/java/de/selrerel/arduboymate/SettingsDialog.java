/*
 * A dialog for choosing the Production or Dev Kit model. It preselects the stored model when
 * created; on stop it writes a changed choice back, clears the favourites and recreates the host
 * activity.
 */
package de.selrerel.arduboymate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.RadioButton;

import de.selrerel.arduboymate.repository.IRepositoryItem;

import java.util.ArrayList;

public class SettingsDialog extends Dialog {

    private RadioButton mRadioButtonProduction;
    private RadioButton mRadioButtonDevKit;
    Activity mActivity;

    public SettingsDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsdlg);
        mRadioButtonProduction = findViewById(R.id.radioButtonProduction);
        mRadioButtonDevKit = findViewById(R.id.radioButtonDevKit);
        IRepositoryItem.Model model = ApplicationInfo.instance().getSettings().getModel();
        // Any stored model other than Arduboy, including Microcard, checks the Dev Kit button.
        if (model == IRepositoryItem.Model.Arduboy) {
            mRadioButtonProduction.setChecked(true);
        } else {
            mRadioButtonDevKit.setChecked(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Starts as DevKit, and only a checked Production button switches it to Arduboy.
        IRepositoryItem.Model modelSelected = IRepositoryItem.Model.DevKit;
        if (mRadioButtonProduction.isChecked()) {
            modelSelected = IRepositoryItem.Model.Arduboy;
        }
        // Choosing the same model changes nothing. A different model empties the favourites, and
        // recreate() rebuilds the activity so that its rows are bound again against the new model.
        if (!modelSelected.equals(ApplicationInfo.instance().getSettings().getModel())) {
            ApplicationInfo.instance().getSettings().setModel(modelSelected);
            ApplicationInfo.instance().getSettings().setFavourites(new ArrayList<String>()); // reset
            mActivity.recreate();
        }
    }
}
