/*
 * Builds a horizontal stepper from a minus button, a centered value label and a plus button. The
 * buttons move the value by Increment, clamped to Minimum or Maximum, through SetValue. SetValue
 * redraws the label and runs the registered Runnables only when the value actually differs.
 */
package jalneVel.CoconutMusicPlayer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import teq.common.Lib;

public class NumericUpDown extends LinearLayout {

	/**
	 * The public limits and step are read at click time, so changing them after construction
	 * affects the next press. SetValue itself applies no limits.
	 */
	public int Minimum = 0;
	public int Maximum = 100;
	public int Increment = 10;
	
	private TextView txtValue;
	private int value = 0;
	
	/**
	 * Listeners run in the order they were added. None of them is ever removed.
	 */
	private ArrayList<Runnable> onValueChangeListeners = new ArrayList<Runnable>();
	
	public NumericUpDown(Context context,int width) {
		super(context);

		int btnW = 40;
        int btnSize = Lib.GetPx(getContext(),btnW);
        txtValue = new TextView(getContext());
        
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        
        Button btnMinus = new Button(getContext());
        btnMinus.setLayoutParams(new LinearLayout.LayoutParams(btnSize,btnSize));
        btnMinus.setBackgroundDrawable(Factory.GetButtonDrawable(getContext()));
        btnMinus.setText("-");
        btnMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SetValue(Math.max(Minimum,GetValue()  - Increment));               
            }
        });
        this.addView(btnMinus);
        
        // The label gets what is left of width after two 40-unit buttons, both passed through
        // Lib.GetPx: a width of 200 leaves 120 for the label.
        txtValue.setLayoutParams(new LinearLayout.LayoutParams(Lib.GetPx(getContext(), width-btnW-btnW),LinearLayout.LayoutParams.FILL_PARENT));
        txtValue.setGravity(Gravity.CENTER);
        txtValue.setBackgroundColor(AppData.GetInstance().Skin_LightBackgroundColor);
        this.addView(txtValue);
        
        Button btnPlus = new Button(getContext());               
        btnPlus.setLayoutParams(new LinearLayout.LayoutParams(btnSize,btnSize));
        btnPlus.setBackgroundDrawable(Factory.GetButtonDrawable(getContext()));
        btnPlus.setText("+");
        btnPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With value 95, Increment 10 and Maximum 100, the result is min(100, 105) = 100.
                // A second press yields 100 again, so no listener fires.
                SetValue(Math.min(Maximum,GetValue() + Increment));  
            }
        });
        this.addView(btnPlus);
        
        // Shows the initial value 0 without notifying listeners, since none can be registered yet.
        RefreshDisplay();
	}

	public int GetValue() {
		return value;
	}

	public void SetValue(int v) {
		int previous = value;
		value = v;
		RefreshDisplay();
		// Listeners run only when the value differs from the previous one, so setting the same
		// value again only redraws the label.
		if(value!=previous)
			RunOnValueChangedListeners();
	}

	private void RefreshDisplay(){
		txtValue.setText(Lib.FormatInt(GetValue()));
	}
	
	private void RunOnValueChangedListeners(){
		for(Runnable r:onValueChangeListeners)
			r.run();
	}
	
	public void AddOnValueChangedListener(Runnable listener){
		onValueChangeListeners.add(listener);
	}
}
