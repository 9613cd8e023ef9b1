/*
 * Edits one configuration received in the launching intent, as a working clone, with fields for
 * name, ratio and carbonation and a list of its sizes. Menu actions commit the text fields, then
 * either send the config's bytes to the connected valve or save, update or delete it in the app's
 * shared config list. After each save the edited object is kept in that list and a fresh clone
 * becomes the working copy, so later edits do not touch the stored entry. The wasSaved flag makes
 * the back key raise a discard-or-return dialog until a save or update succeeds.
 */
package com.calbetro.volumetric.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetro.volumetric.R;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.UtilityHelper;
import com.calbetro.volumetric.btle.AbstractCommandSequencer;
import com.calbetro.volumetric.btle.BlueManager;
import com.calbetro.volumetric.btle.ISequenceCallback;
import com.calbetro.volumetric.btle.WriteNewMemoryCS;
import com.calbetro.volumetric.btle.WriteOldMemoryCS;
import com.calbetro.volumetric.dom.ConfigDocument;
import com.calbetro.volumetric.dom.SizeDocument;
import com.calbetro.volumetric.list.SizeListItemHolder;

import java.util.List;

/**
 * Hosts both the BLE sequence callback and the unsaved-changes dialog listener.
 */
public class ConfigEditActivity extends ActionBarActivity implements ISequenceCallback, MyDialogFragment.MyDialogListener {

    /**
     * Set in onCreate before loadTableData, which needs it to build the adapter and find the list
     * view.
     */
    protected Activity theActivity = null;

    private InnerListAdapter mListAdapter;
    private ListView mListView;

    private BlueManager bm = BlueManager.getInstance();

    /**
     * Name the config had when it was opened or last stored; update and delete find the stored
     * entry by this name, not by the edited field.
     */
    private String origConfigName = null;
    private ConfigDocument theConfig = null;
    private TheApp theApp = TheApp.theApp;

    private EditText txtName = null;
    private EditText txtRatio = null;
    private CheckBox chkCarbonated = null;
    private TextView lblCarb = null;

    private ISequenceCallback callback = this;
    /**
     * Starts false and is set true only by a successful save or update; a send resets it to false.
     */
    private boolean wasSaved = false;

    FragmentManager manager = getFragmentManager();

    DialogFragment newFragment = new MyDialogFragment();

    /**
     * Reached from the dialog's RETURN button; doing nothing leaves the editor open so the user
     * can save.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

    }

    /**
     * CONTINUE bypasses this class's override and leaves, discarding the edits.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While nothing has been saved the dialog is shown instead of closing.
        if (wasSaved == false) {
            newFragment.show(manager, "MyDialogFragment");
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_edit);
        theActivity = this;

        // Edits go to a clone of the parcelled config.
        theConfig = getIntent().getExtras().getParcelable("Config");
        theConfig = theConfig.clone();
        origConfigName = theConfig.getName();
        // Shared through the app object and reassigned after each save so it always names the
        // current working copy.
        theApp.selectedConfig = theConfig;

        loadTableData();
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        theApp.setBackground(this);
        // Rebuilds the adapter from the current config's list, so sizes changed on another screen
        // show on return.
        loadTableData();

        txtName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtRatio.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_config_edit, menu);
        // Send is offered only while connected; update and delete only for a config already saved,
        // so invalidateOptionsMenu after save or delete changes the menu.
        if (!bm.isConnected())
            menu.removeItem(R.id.action_send);

        if (!theConfig.getIsSaved()) {
            menu.removeItem(R.id.action_update);
        }

        if (!theConfig.getIsSaved())
            menu.removeItem(R.id.action_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();

        // Every menu action first commits the text fields, since focus-loss listeners may not have
        // fired yet. A ratio that is not a number leaves the one before. Commas are turned into
        // dots, so "1,5" is read as 1.5 and shown back as "1.50".
        theConfig.setName(txtName.getText().toString().trim());
        try {
            theConfig.setRatioFromDisplay(Double.parseDouble(txtRatio.getText().toString().replaceAll(",", ".")));
        } catch (NumberFormatException e) {
        }

        txtRatio.setText(String.format("%.2f", theConfig.getRatioForDisplay()));

        if (id == R.id.action_send) {
            if(bm.isConnected()) {
                // Devices reporting a protocol below 906 get the old byte layout, all others the
                // new one; for example 905 writes getOldBytes().
                if(bm.protocol < 906 ) {
                    bm.processSequence(callback, new WriteOldMemoryCS(theConfig.getOldBytes()));
                }
                else {
                    bm.processSequence(callback, new WriteNewMemoryCS(theConfig.getNewBytes()));
                }
                // Sending to the valve does not count as saving, and the early return skips the
                // save branches below.
                wasSaved = false;
                return retVal;
            }
            else {
                // With no connection the send id falls through to the final else and goes to the
                // superclass.
                Toast.makeText(theActivity, "BLE Connection Lost", Toast.LENGTH_LONG).show();
            }
        }

        if (id == R.id.action_update) {
            if (theConfig.getName().length() == 0) {
                Toast.makeText(theActivity, "The configuration name is required", Toast.LENGTH_LONG).show();
                txtName.requestFocus();
                wasSaved = false;
            }
            else if (!theConfig.getName().equals(origConfigName)
                    && theApp.configs.getConfigByName(theConfig.getName()) != null) {
                Toast.makeText(theActivity, "This configuration name is already in use", Toast.LENGTH_LONG).show();
                txtName.requestFocus();
                wasSaved = false;
            }
            else {
                // Renaming "A" to "B" removes the entry stored as "A" and adds the working copy as
                // "B".
                theApp.configs.removeConfigByName(origConfigName);
                theApp.configs.addItem(theConfig);
                theConfig.setSaved(true);
                // A failed write only shows a toast; the in-memory list keeps the change and the
                // flow continues.
                if (!theApp.configs.save())
                    Toast.makeText(theActivity, "The configurations could not be saved", Toast.LENGTH_LONG).show();
                origConfigName = theConfig.getName();
                // The stored entry is this very object, so a clone becomes the new working copy to
                // keep later edits out of the list.
                theConfig = theConfig.clone();
                theApp.selectedConfig = theConfig;
                // The adapter holds the old object's size list, so it is rebuilt for the clone.
                loadTableData();
                invalidateOptionsMenu();
                wasSaved = true;
            }
        }

        else if (id == R.id.action_save) {
            if (theConfig.getName().length() == 0) {
                Toast.makeText(theActivity, "The configuration name is required", Toast.LENGTH_LONG).show();
                txtName.requestFocus();
                wasSaved = false;
            }
            else if (theApp.configs.getConfigByName(theConfig.getName()) != null) {
                Toast.makeText(theActivity, "This configuration name is already in use", Toast.LENGTH_LONG).show();
                txtName.requestFocus();
                wasSaved = false;
            }
            else {
                theApp.configs.addItem(theConfig);
                theConfig.setSaved(true);
                if (!theApp.configs.save())
                    Toast.makeText(theActivity, "The configurations could not be saved", Toast.LENGTH_LONG).show();
                origConfigName = theConfig.getName();
                theConfig = theConfig.clone();
                theApp.selectedConfig = theConfig;
                loadTableData();
                invalidateOptionsMenu();
                wasSaved = true;
            }
        }

        else if (id == R.id.action_delete) {
            // Removes by the stored name; the working copy keeps its data and, marked unsaved, can
            // be saved again as new.
            theApp.configs.removeConfigByName(origConfigName);
            if (!theApp.configs.save())
                Toast.makeText(theActivity, "The configurations could not be saved", Toast.LENGTH_LONG).show();
            theConfig.setSaved(false);
            invalidateOptionsMenu();
        }

        else {
            // Any other item, such as home, goes to the superclass.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    public void loadTableData() {
        mListAdapter = new InnerListAdapter(theActivity);
        loadListContent();
    }

    protected void loadContent() {

        txtName = UtilityHelper.findAndSetEditText(getWindow(), R.id.txt_config_name, theConfig.getName(), 50, "");
        // The name is committed trimmed when the field loses focus.
        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                theConfig.setName(txtName.getText().toString().trim());
            }
            }
        });

        txtRatio = UtilityHelper.findAndSetEditText(getWindow(), R.id.txt_config_ratio, String.format("%.2f", theConfig.getRatioForDisplay()), 5, "");
        // On focus loss the ratio is parsed and the field is reformatted to two decimals;
        // unparsable text is replaced by the previous value.
        txtRatio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                try {
                    theConfig.setRatioFromDisplay(Double.parseDouble(txtRatio.getText().toString().replaceAll(",", ".")));
                } catch (NumberFormatException e) {
                }
                txtRatio.setText(String.format("%.2f", theConfig.getRatioForDisplay()));
            }
            }
        });

        chkCarbonated = UtilityHelper.findAndSetCheck(getWindow(), R.id.chk_config_carb, theConfig.isCarb());
        // Updates only the config; the Yes/No label is refreshed in onCarbonatedClick.
        chkCarbonated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            theConfig.setCarb(chkCarbonated.isChecked());
            }
        });

        lblCarb = UtilityHelper.findAndSetTextView(getWindow(), R.id.lbl_config_carb, (theConfig.isCarb() ? "Yes" : "No"));

    }

    protected void loadListContent() {
        mListView = (ListView) theActivity.findViewById(R.id.list_config_sizes);
        mListView.setAdapter(mListAdapter);
        mListView.setItemsCanFocus(false);
    }

    /**
     * Holds the size list fetched at construction, so it must be rebuilt whenever theConfig is
     * replaced.
     */
    class InnerListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<SizeDocument> mSortedItems;

        public InnerListAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSortedItems = theConfig.getList();
        }

        public int getCount() {
            return mSortedItems.size();
        }

        public Object getItem(int position) {
            return mSortedItems.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SizeListItemHolder holder = null;

            // A recycled row reuses the holder stored in its tag instead of looking up its views
            // again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.size_list_item,
                        parent, false);

                holder = new SizeListItemHolder();
                holder.lblName = (TextView) convertView.findViewById(R.id.size_item_name);
                holder.lblFill = (TextView) convertView.findViewById(R.id.size_item_fill);
                convertView.setTag(holder);
            } else {
                holder = (SizeListItemHolder) convertView.getTag();
            }

            SizeDocument theSize = (SizeDocument) getItem(position);

            holder.lblName.setText(theSize.getName());
            holder.lblFill.setText(theSize.toFillValue(theApp.useImperial, true));
            // Stored on the holder so the click handler reads the size bound to the row now, not
            // the one bound when the listener was made.
            holder.theSize = theSize;

            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                SizeListItemHolder holder = (SizeListItemHolder) v.getTag();
                SizeDocument theSize = holder.theSize;

                Intent theIntent = new Intent(v.getContext(), SizeEditActivity.class);
                // Only the size's name is passed to the size editor.
                theIntent.putExtra("Name", theSize.getName());
                startActivity(theIntent);
                }

            });

            return convertView;
        }
    }

    public void onCarbonatedClick(View v) {
        theConfig.setCarb(chkCarbonated.isChecked());
        lblCarb.setText(theConfig.isCarb() ? "Yes" : "No");
    }

    /**
     * Both write sequences need no follow-up here.
     */
    public void sequenceComplete(AbstractCommandSequencer cs) {
        if (cs instanceof WriteOldMemoryCS) {
            // nothing to do
        }
        else if (cs instanceof WriteNewMemoryCS) {
            // nothing to do
        }
    }

}
