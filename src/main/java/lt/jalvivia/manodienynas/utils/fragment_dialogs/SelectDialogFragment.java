/*
 * Dialog fragment that lets the user pick one or several entries from a key-to-label map and
 * reports the choices by key. The newInstance factories store the title, map, preselected keys,
 * mode and button captions in the arguments. onCreate copies them into fields with defaults, and
 * onCreateView inflates select_dialog and hands off to setLayout. setLayout wires the optional
 * buttons, then builds radio buttons or checkboxes, one per map entry, and each of them updates
 * selectedItems and the positive button's enabled state. selectedItems is the list that the click
 * handlers change, the listeners receive and getSelectedItems returns.
 */
package lt.jalvivia.manodienynas.utils.fragment_dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import lt.jalvivia.manodienynas.R;

public class SelectDialogFragment extends DialogFragment  {
	
	/**
	 * Labels are shown and keys end up in selectedItems. Entries are added in the HashMap's
	 * iteration order, which is not defined, so the display order may differ from insertion order.
	 */
	private HashMap<String, String> items; // key -> value. List of items
	/**
	 * The same list object is handed to OnItemClickedListener and returned by getSelectedItems, so
	 * later clicks change what callers already hold.
	 */
	private ArrayList<String> selectedItems = new ArrayList<String>(); // key-s of selected items
	private boolean multiselect;
	private OnItemClickedListener onItemClickListener;
	private OnNegativeButtonClickListener onNegativeButtonClickListener;
	private OnPositiveButtonClickListener onPositiveButtonClickListener;
	private String title;
	private String positiveButtonTitle = null;
	private String negativeButtonTitle = null;
	/**
	 * Kept as a field because the radio and checkbox handlers re-enable it after the layout is
	 * built.
	 */
	private Button positiveButton;
	
	/**
	 * Use this when you need to select single item.
	 * 
	 * @param title
	 * @param items
	 * @param selected
	 * @return SelectDialogFragment object
	 */
	public static SelectDialogFragment newInstance(String title, HashMap<String, String> items, String selected){
		SelectDialogFragment f = new SelectDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putSerializable("items", items);
		// Stored under "selected", which onCreate turns into a one-element selection. Neither
		// multiselect nor button captions are set, so setLayout leaves both buttons unconfigured.
		bundle.putString("selected", selected);
		f.setArguments(bundle);
		return f;
	}
	
	/**
	 * Use this when you either need to select single item or multiselect capabilities or need titles for negative and positive buttons. <br>
	 * If you don't want buttons, just add <b>null</b> for titles. <br>
	 * If you don't want multiselect, add <b>false</b> for multiselect and <b>null</b> for collection of entities.
	 * 
	 * @param title
	 * @param items
	 * @param selectedKeys
	 * @param multiselect
	 * @return SelectDialogFragment object
	 */
	public static SelectDialogFragment newInstance(String title, HashMap<String, String> items, ArrayList<String> selectedKeys, boolean multiselect, String positiveButtonTitle, String negativeButtonTitle){
		SelectDialogFragment f = new SelectDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putSerializable("items", items);
		// A null list simply leaves the key out, and onCreate then starts with no keys selected.
		if (selectedKeys != null){
			bundle.putStringArrayList("selectedItems", selectedKeys);
		}
		bundle.putBoolean("multiselect", multiselect);
		bundle.putString("positiveTitle", positiveButtonTitle);
		bundle.putString("negativeTitle", negativeButtonTitle);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		// A null title falls back to the literal "Select item"; a missing map becomes an empty
		// one, which produces a dialog with no choices.
		this.title = (args.getString("title") == null) ? "Select item" : args.getString("title");
		this.items = (args.getSerializable("items") == null) ? new HashMap<String, String>() : (HashMap<String, String>) args.getSerializable("items");
		if (args.containsKey("selected")){
			selectedItems.add(args.getString("selected"));
		}
		// Checked after "selected", so when present this list replaces the whole selection rather
		// than adding to it.
		if (args.containsKey("selectedItems")){
			selectedItems = args.getStringArrayList("selectedItems");
		}
		
		
		// Arguments from the single-select factory contain no "multiselect" key, so the default
		// false picks radio buttons.
		this.multiselect = args.getBoolean("multiselect",  false);
		this.positiveButtonTitle = args.getString("positiveTitle");
		this.negativeButtonTitle = args.getString("negativeTitle");
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(	R.layout.select_dialog, container, false);
		TextView dialogTitle = (TextView) v.findViewById(R.id.dialog_title);
		dialogTitle.setText(title);
		
		setLayout(multiselect, v);
		return v;
	}
	
	//===============INTERFACES================//
    public interface OnItemClickedListener{
    	/**
    	 * key is the tapped item; currentItems is the live selectedItems list, which after a radio
    	 * tap holds just that key.
    	 */
    	void onItemClicked(String key, ArrayList<String> currentItems);
    }
    
    public interface OnPositiveButtonClickListener{
    	void onClick(SelectDialogFragment dialog);
    }
    
    public interface OnNegativeButtonClickListener{
    	void onClick(SelectDialogFragment dialog);
    }
    //=========================================//
    
    
    //==============================GETTERS AND SETTERS=============================//
    public void setOnItemClickListener(OnItemClickedListener onItemClickListener){
    	this.onItemClickListener = onItemClickListener;
    }
    
    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener onPositiveButtonClickListener){
    	this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }
    
    public void setOnNegativeButtonClickListener(OnNegativeButtonClickListener onNegativeButtonClickListener){
    	this.onNegativeButtonClickListener = onNegativeButtonClickListener;
    }
    
    public ArrayList<String> getSelectedItems(){
    	return selectedItems;
    }
    
    public HashMap<String, String> getItems(){
    	return items;
    }
    
    // ============================ PRIVATE METHODS =======================
	
    /**
     * Sets dialog layout and options
     * @param multiselect
     */
	private void setLayout(boolean multiselect, View parent) {
        RadioGroup radioGroup = (RadioGroup) parent.findViewById(R.id.items);
        LinearLayout checkboxGroup = (LinearLayout) parent.findViewById(R.id.checkbox_group);
        positiveButton = (Button) parent.findViewById(R.id.positive); 
        // Only a non-null caption makes the button visible and wired. It starts disabled until at
        // least one key is selected, e.g. enabled for selectedKeys ["a"] and disabled for an empty
        // list.
        if (positiveButtonTitle != null){
        	positiveButton.setEnabled((selectedItems.size() > 0));
        	positiveButton.setText(positiveButtonTitle);
        	positiveButton.setVisibility(View.VISIBLE);
        	positiveButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (onPositiveButtonClickListener != null){
        				onPositiveButtonClickListener.onClick(SelectDialogFragment.this);
        			}
        		}
        	});
        }
        Button negative = (Button) parent.findViewById(R.id.negative);
        if (negativeButtonTitle != null){
        	negative.setText(negativeButtonTitle);
        	negative.setVisibility(View.VISIBLE);
        	negative.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (onNegativeButtonClickListener != null){
        				onNegativeButtonClickListener.onClick(SelectDialogFragment.this);
        			}
        		}
        	});
        }
        if (multiselect){ // using checkbox
        	makeCheckboxLayout(checkboxGroup);
        } else { // using radio button
        	makeRadioLayout(radioGroup);
        }
	}
	
	/**
	 * Creates radio layout.
	 */
	private void makeRadioLayout(RadioGroup radioGroup) {
		radioGroup.setVisibility(View.VISIBLE);
		Iterator<Entry<String, String>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> pairs = it.next();
        	final String key = pairs.getKey();
            String value = pairs.getValue();
            
            RadioButton b = new RadioButton(getActivity());
            b.setText(value);
            b.setChecked(selectedItems.contains(key));
                    
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { 
                    // A tap ends the dialog at once. The selection is replaced with this single
                    // key only when an item listener is set, and the listener gets the key plus
                    // the updated list.
                    dismiss();
                    if (onItemClickListener != null){
	                    selectedItems.clear();
	                    selectedItems.add(key);
	                    SelectDialogFragment.this.positiveButton.setEnabled(true);
	                    onItemClickListener.onItemClicked(key, selectedItems);
                    }
                }

            });
            radioGroup.addView(b);
	    }
	}
	
	/**
	 * Creates checkbox layout
	 */
	private void makeCheckboxLayout(LinearLayout checkboxGroup) {
		checkboxGroup.setVisibility(View.VISIBLE);
		Iterator<Entry<String, String>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> pairs = it.next();
        	final String key = pairs.getKey();
            String value = pairs.getValue();
            

            CheckBox c = new CheckBox(getActivity());
            c.setText(value);
            c.setButtonDrawable(R.drawable.check_box);
            // density converts the 10dp extra to pixels with rounding: at density 2.0 it is
            // (int)(10 * 2.0 + 0.5) = 20 px, and at 1.5 it is (int)(15.5) = 15 px.
            final float scale = getResources().getDisplayMetrics().density;
            // 10dp extra padding converted to pixels
            c.setPadding(c.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
            	    c.getPaddingTop() + (int) (10.0f * scale + 0.5f),
            	    c.getPaddingRight(),
            	    c.getPaddingBottom() + (int) (10.0f * scale + 0.5f));
            // The stored state is applied before the change listener is attached, so preselected
            // keys are not added to selectedItems a second time.
            c.setChecked(selectedItems.contains(key));
                    
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	if (isChecked){
                		selectedItems.add(key);
                	} else {
                		// remove takes out one occurrence of the key. The button is then enabled
                		// only while some key remains selected, e.g. unchecking the last box
                		// disables it.
                		selectedItems.remove(key);
                	}
                	SelectDialogFragment.this.positiveButton.setEnabled((selectedItems.size() > 0));
                }

            });
            checkboxGroup.addView(c);
	    }
	}
	
}
