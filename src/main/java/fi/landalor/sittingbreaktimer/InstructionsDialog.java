/*
 * Shows the help layout as a dialog owned by MainActivity, with an animated instruction image and
 * an optional checkbox for showing the instructions again. The OK button goes through dismiss,
 * which saves the checkbox state to default preferences under keep_showing_instructions. The
 * showCheckbox flag, given at construction, decides both whether the checkbox is visible and
 * whether dismiss saves anything.
 */
package fi.landalor.sittingbreaktimer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class InstructionsDialog extends Dialog{
	
    /**
     * Used as the inflation and drawable context and to reach the application's default
     * preferences.
     */
    private MainActivity parent;
    private boolean showCheckbox;
    
	protected InstructionsDialog(MainActivity context, boolean cancelable, 
			DialogInterface.OnCancelListener cancelListener, boolean showCheckbox) {
		super(context, cancelable, cancelListener);
		this.parent = context;        
        this.showCheckbox = showCheckbox;
        setTitle("Instructions");
	}
	
    public SharedPreferences getSharedPreferences() { 
        Context ctx = parent.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
    @Override
    public void dismiss(){
        CheckBox nextTimeCheckbox = (CheckBox)findViewById(R.id.next_time_checkbox);
        if(showCheckbox){
            // Stores the inverse of the checkbox, so a checked box saves false. When the checkbox
            // was hidden nothing is written, and the saved choice stays as it was.
            getSharedPreferences().edit().putBoolean("keep_showing_instructions", !nextTimeCheckbox.isChecked()).commit();
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	LayoutInflater inflater = LayoutInflater.from(parent);
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.help, null);
        setContentView(root);     
        if(!showCheckbox){
            findViewById(R.id.next_time_checkbox).setVisibility(View.GONE);
        }
        else{
            findViewById(R.id.next_time_checkbox).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ok_button).setOnClickListener(new OnOkButtonClickListener());
        ImageView instructionImage = (ImageView) findViewById(R.id.instruction_image);
        instructionImage.setImageDrawable(ContextCompat.getDrawable(parent, R.drawable.explanator));              
        // The cast requires the explanator drawable to be an AnimationDrawable; any other drawable
        // type throws ClassCastException here.
        final AnimationDrawable instructionAnimation = (AnimationDrawable) instructionImage.getDrawable();
        // Posting to the view's queue makes start run after onCreate returns, rather than while
        // the dialog is still being built.
        instructionImage.post(new Runnable() {
            @Override
            public void run() {
                instructionAnimation.start();
            }
        });
    	
    }
    
    private class OnOkButtonClickListener implements View.OnClickListener {
        public OnOkButtonClickListener(){}
        @Override
		public void onClick(View v) {
        	// Calls the overridden dismiss, so pressing OK is what saves the checkbox choice.
        	dismiss();
		}	
    }
}
