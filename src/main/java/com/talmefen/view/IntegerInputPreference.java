/*
 * An EditTextPreference that stores its value as an int rather than a string. The constructors
 * that receive attributes read android:defaultValue as the default, the dialog field accepts
 * numbers only, and the summary shows the persisted int. On a confirmed dialog the text is parsed,
 * offered to change listeners and then persisted.
 */
package com.talmefen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class IntegerInputPreference extends EditTextPreference{
	private EditText editText;
	/**
	 * Stays 0 when the one-argument constructor is used, since that path never reads attributes.
	 */
	int defVal=0;

	public IntegerInputPreference(Context context) {
		super(context);
	}

	public IntegerInputPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefVal(context,attrs);
	}

	public IntegerInputPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initDefVal(context,attrs);
	}
	
	private void initDefVal(Context context, AttributeSet attrs) {
		TypedArray a=context.obtainStyledAttributes(attrs, new int[]{android.R.attr.defaultValue});
		// Returns 0 when the attribute is absent.
		int n = a.getInt(0, 0);
		Log.v("AAAAAAAAAAAA", ""+n);
		try {
			defVal=n;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		this.editText=editText;
		this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		super.onAddEditTextToDialogView(dialogView, editText);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// With no stored value to restore, the attribute default from initDefVal is written; the
		// defaultValue argument is not used. When restoring, the stored int is left untouched.
		if(!restoreValue){
			int val=getPersistedInt(defVal);
			persistInt(defVal);
		}
		
	}

	@Override
	protected void onAttachedToActivity() {
		// The summary shows the stored int, or 0 if nothing is stored yet.
		int val=getPersistedInt(0);
		setSummary(""+val);
		super.onAttachedToActivity();
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		int val=getPersistedInt(0);
		setSummary(""+val);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if(editText!=null){
				String val=editText.getText().toString();
				// Empty text or a number outside the int range fails to parse and leaves n at 0;
				// for example, "" is saved as 0.
				int n=0;
				try {
					n=Integer.parseInt(val);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// A listener returning false vetoes the change, so nothing is persisted and the
				// summary keeps its old value.
				if(callChangeListener(n)){
					persistInt(n);
					setSummary(""+n);
				}
			}
		}
	}
}
