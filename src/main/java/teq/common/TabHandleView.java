package teq.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of a TabHandleHost. The host selects it on a click and clears the others; the selected
 * tab shows a dark background with light text, the others the reverse.
 */
public class TabHandleView extends TextView
{
	private boolean selected = false;

	public TabHandleView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		int pad = Lib.GetPx(context, 8);
		setPadding(pad, pad, pad, pad);
		SetSelected(false);
	}

	public boolean GetSelected()
	{
		return selected;
	}

	public void SetSelected(boolean value)
	{
		selected = value;
		setBackgroundColor(value ? Color.DKGRAY : Color.LTGRAY);
		setTextColor(value ? Color.WHITE : Color.BLACK);
	}
}
