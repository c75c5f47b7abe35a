/*
 * Drives the Android soft keyboard for the host view and sends what the user types back to script
 * as messages. show, hide, toggle and isOpen call the input method manager directly against the
 * host view. showCommon2 instead builds a fresh single-line edit box inside an invisible dialog
 * and wires its events to messages: each text change sends "Input", an editor action sends
 * "InputGo", Back or Escape sends "InputOver", and closing the dialog sends "InputClose". init
 * hooks the view's IME-closed callback to send "Close", and destory unhooks it. The inputType
 * field persists between calls: the showNumber methods set it to numeric, and nothing shown sets
 * it back to text.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class SoftInput extends WaeAbstractJsObject {

    private EditText inputBox = null;
    android.app.Dialog dialog = null;

    Handler handler = null;
    /**
     * Read by showCommon2 when it builds the box. showCommon keeps whatever type an earlier
     * showNumber call left here.
     */
    int inputType = InputType.TYPE_CLASS_TEXT;

    @Override
    protected void init() {
        
        // Sends a "Close" message to script each time the view runs this hook. destory sets it
        // back to null.
        view.onImeClosedListener = new Runnable()
        {
            public void run()
            {
                MessageManager.sendMessage(view, objectId, "Close", 0);
            }
        };
        
    }

    public void destory() {    	
        Log.d("SoftInput", "SoftInput destroy... ");
        view.onImeClosedListener = null;
        
        super.destory();
    }
    
    public void show() {
        Log.d("SoftInput", "SoftInput show 1 " + this.view);
        InputMethodManager imm = (InputMethodManager) ((Context)view.activity).getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard against the host view itself, not against the dialog's
        // edit box.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public void hide() {
        Log.d("SoftInput", "SoftInput hide 0 ");
        InputMethodManager imm = (InputMethodManager) ((Context)view.activity).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void focusParent() {
    	view.requestFocus();
    }

    public void toggle() {
        ((InputMethodManager) ((Context)view.activity).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    public boolean isOpen() {
        InputMethodManager imm = (InputMethodManager) ((Context)view.activity).getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() with no argument reports whether any view is active in the input method,
        // which is not the same as the keyboard being visible.
        return imm.isActive();
    }

    public void set() {

    }

    public void showNumber() {
        this.inputType = InputType.TYPE_CLASS_NUMBER;
        this.showCommon();
    }

    public void showNumber2(int v) {
        this.inputType = InputType.TYPE_CLASS_NUMBER;
        // Turns the number into its decimal text, so showNumber2(42) opens a numeric box prefilled
        // with "42" and the cursor after it.
        String str = (new Integer(v)).toString();
        this.showCommon2(str);
    }

    public void showNumber3(String str) {
        this.inputType = InputType.TYPE_CLASS_NUMBER;
        this.showCommon2(str);
    }

    public void showCommon() {
        this.showCommon2(null);
    }

    public void showCommon2(String oldvalue) {
        // The old dialog's dismiss listener is removed before dismissing it, so replacing it sends
        // no "InputClose" for the old text.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }

        inputBox = new EditText(view.getContext()){
                        @Override
                        public boolean onKeyPreIme(int keyCode, KeyEvent event) 
                        {

                            boolean r = super.onKeyPreIme(keyCode, event);

                            // Only key-up events go on, so one Back press sends a single
                            // "InputOver" rather than one for the down and one for the up.
                            if (event.getAction() != KeyEvent.ACTION_UP) {
                                return r;
                            }

                            Log.d("SoftInput", "Softinput onKeyPreIme key :  "+keyCode);
                            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                                if(dialog != null) {            
                                    
                                    // getCurrentFocus can return null. Catching the exception
                                    // means a failure to hide the keyboard still lets the dialog
                                    // close and the message be sent.
                                    try {
                                        InputMethodManager inputMethodManager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    } catch(Exception e){
                                        Log.d("SoftInput", "SoftInput close imm meet expeation:" + e.getLocalizedMessage());
                                    }


                                    // Dismissing also fires the dismiss listener set below, so
                                    // script receives "InputClose" as well as "InputOver".
                                    dialog.dismiss();                
                                    dialog = null;
                                }

                                // This runs even when the dialog was already gone, so each Back or
                                // Escape key-up sends the current text.
                                String inputvalue = inputBox.getText().toString();
                                Log.d("SoftInput", "Softinput onTextChanged , get: "+inputvalue);
                                MessageManager.sendMessage(view, objectId, "InputOver", inputvalue);
                            }
                            
                            return r;
                        }
                    };

        inputBox.setOnEditorActionListener(new OnEditorActionListener(){
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            Log.d("SoftInput", "Softinput on onEditorAction "+actionId);
                            // IME_ACTION_NONE is 1 and IME_ACTION_UNSPECIFIED is 0. The GO action
                            // (2) is handled and consumed here, while 0, for example from a
                            // hardware Enter, returns false and falls through to default handling.
                            if( actionId > EditorInfo.IME_ACTION_NONE) {
                              if(dialog != null) {
                                
                                  try {
                                      InputMethodManager inputMethodManager = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                      inputMethodManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                  } catch(Exception e){
                                      Log.d("SoftInput", "SoftInput close imm meet expeation:" + e.getLocalizedMessage());
                                  }


                                  dialog.dismiss();                
                                  dialog = null;
                              }

                              String inputvalue = inputBox.getText().toString();
                              Log.d("SoftInput", "Softinput onTextChanged , get: "+inputvalue);
                              // The action id is passed as an extra argument so script can tell
                              // which editor action ended the input.
                              MessageManager.sendMessage(view, objectId, "InputGo", inputvalue, actionId);
                              
                            return true;
                            }
                            return false;
                        }
                   });

        inputBox.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable arg0) {
                        }
                        public void beforeTextChanged(CharSequence arg0, int arg1,
                                int arg2, int arg3) {
                        }
                        // The watcher is attached before the setText calls below, so even the
                        // initial text ("" or the old value) sends an "Input" message as soon as
                        // the box is built.
                        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                int arg3) {
                            String inputvalue = inputBox.getText().toString();
                            Log.d("SoftInput", "Softinput onTextChanged , get: "+inputvalue);
                            MessageManager.sendMessage(view, objectId, "Input", inputvalue);
                        }
                });

        inputBox.setSingleLine();
        
        if (oldvalue == null) {
          inputBox.setText("");
        }
        else {
          inputBox.setText(oldvalue);
          // Places the cursor after the prefilled text, e.g. index 2 for "42".
          inputBox.setSelection(oldvalue.length());
        }

        inputBox.setInputType(this.inputType);

        // Makes the keyboard's action key report GO (2), which passes the greater-than-NONE test
        // in the editor listener.
        inputBox.setImeOptions(EditorInfo.IME_ACTION_GO);

        // A new dialog is made on every call. Each listener checks this field, so once it is set
        // to null they skip dismissing.
        dialog= new Dialog(view.activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(inputBox);

        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // Reads the inputBox field, which by now is the box built in this call, because
                // earlier dialogs had their dismiss listener removed before being replaced.
                String inputvalue = inputBox.getText().toString();
                
                
                Log.d("SoftInput", "Softinput dismiss , get: "+inputvalue);
                MessageManager.sendMessage(view, objectId, "InputClose", inputvalue);
            }
        });

        // invisible input window: only the IME is shown to the user
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // A 500 x 50 pixel window with alpha 0 stays invisible but can still hold focus, and a dim
        // of 0 keeps the screen behind it from darkening.
        lp.width = 500;
        lp.height = 50; 
        lp.alpha = 0.0f;
        lp.dimAmount = 0.0f;                  
        window.setAttributes(lp);

        // Removes the default dialog frame so nothing of the window is drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);
       
        dialog.show();
        
    }

}
