// Stand-in for AdMob's AdView (Google Mobile Ads SDK): not the real library; the ad service is not rebuilt, so this plain
// view only holds the banner's place: a light grey box of the banner's size (dp converted with the display density)
// that shows the text "Ad" once an ad is requested. It makes no network request.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	private AdSize adSize;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	/** Shows the placeholder in place of an ad. */
	public void loadAd(AdRequest request)
	{
		setText("Ad");
	}

	public void destroy()
	{
		setText("");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (adSize == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int w = Math.round(adSize.getWidth() * density);
		int h = Math.round(adSize.getHeight() * density);
		super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(w, widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(resolveSize(h, heightMeasureSpec), MeasureSpec.EXACTLY));
	}
}
