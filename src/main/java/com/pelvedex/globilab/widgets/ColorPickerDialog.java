/*
 * Builds a dialog of colour swatches in rows of four: the initial colour first with a tick, then
 * the palette without it. A tap reports the colour to the listener and dismisses the dialog. Every
 * dismissal, whether tapped or cancelled, also calls colorPickerDismissed.
 */
package com.pelvedex.globilab.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvedex.datahub.R;

import java.util.ArrayList;

/**
 * A grid of plain colour swatches. The initial colour comes first, ticked; a tap picks a colour
 * and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
		void colorPickerDismissed();
	}

	private static final int[] palette={Color.BLACK,Color.DKGRAY,Color.LTGRAY,Color.RED,0xFFFF8000,Color.YELLOW,
		Color.GREEN,0xFF008000,Color.CYAN,Color.BLUE,0xFF800080,Color.MAGENTA};
	private static final int perRow=4;

	private OnColorChangedListener listener;

	public ColorPickerDialog(Context context, OnColorChangedListener l, int initialColor) {
		super(context);
		listener=l;
		setTitle(R.string.pick_a_color);
		// Called once for every close, a pick included.
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				listener.colorPickerDismissed();
			}
		});
		ArrayList<Integer> colors=new ArrayList<Integer>();
		colors.add(initialColor);
		// An initial colour that is already in the palette is not shown twice. Initial RED gives
		// 12 swatches; a colour outside the palette gives 13, and the last row then holds one.
		for (int c : palette) if (c!=initialColor) colors.add(c);

		// 48 density-independent pixels converted to screen pixels, for example 96 at density 2.
		int size=(int)(48*context.getResources().getDisplayMetrics().density);
		LinearLayout grid=new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row=null;
		for (int i=0; i<colors.size(); i++) {
			if (i%perRow==0) {
				row=new LinearLayout(context);
				grid.addView(row);
			}
			final int color=colors.get(i);
			TextView swatch=new TextView(context);
			swatch.setBackgroundColor(color);
			swatch.setGravity(Gravity.CENTER);
			if (i==0) {
				// black tick on light colours, white on dark ones
				swatch.setText("\u2713");
				// The channel sum ranges from 0 to 765. Yellow sums to 510 and gets a black tick;
				// blue sums to 255 and gets a white one.
				swatch.setTextColor(Color.red(color)+Color.green(color)+Color.blue(color)>384 ? Color.BLACK : Color.WHITE);
			}
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					// colorChanged runs before dismiss, so the listener sees the pick before
					// colorPickerDismissed.
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(size,size);
			lp.setMargins(size/8,size/8,size/8,size/8);
			row.addView(swatch,lp);
		}
		setContentView(grid);
	}
}
