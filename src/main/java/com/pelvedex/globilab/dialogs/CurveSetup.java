/*
 * A dialog that lists a LineGraphFragment's curves, one row per Bundle from getCurveData. Each row
 * lets the user show or hide the curve, choose line or dots, and pick a color. The show/hide and
 * style choices are stored in the row Bundle's "mode" int, with bit 1 for visibility and bit 0 for
 * the style. After each change the whole list is handed back through setCurveData. The color
 * button opens a ColorPickerDialog that calls colorChanged on this fragment. set must be called
 * before the dialog is shown, because rows read colors from the graph.
 */
package com.pelvedex.globilab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvedex.datahub.LineGraphFragment;
import com.pelvedex.datahub.R;
import com.pelvedex.globilab.widgets.ColorPickerDialog;
import com.pelvedex.globilab.widgets.ColorPickerDialog.OnColorChangedListener;

import java.util.ArrayList;

//
// Dialog for showing or hiding graph curves and choosing their drawing style and color.
//

public class CurveSetup extends DialogFragment implements OnColorChangedListener{
	
	private CurveAdapter curveAdapter = null;
	private ArrayList<Bundle> sensList = null;
	private LineGraphFragment graph;
	/**
	 * This fragment is passed as the ColorPickerDialog callback so that colorChanged and
	 * colorPickerDismissed land here.
	 */
	private CurveSetup colorListener;

	public CurveSetup() {
		super();
		sensList = new ArrayList<Bundle>();
		colorListener = this;
	}
	
	public void set(LineGraphFragment graph) {
		this.graph = graph;
		sensList = graph.getCurveData();
	}
	
	/**
	 * Reset to 0 when a picker opens, and set to the chosen color in colorChanged.
	 */
	int lastColor = 0;
	
	/**
	 * The row index whose color picker is open; colorChanged applies the chosen color to this
	 * curve.
	 */
	int colorChangingForCurve = 0;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.curve_setup);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View V = inflater.inflate(R.layout.fragment_curve_setup, null);
		builder.setView(V);

		ListView listview = (ListView) V.findViewById(R.id.curve_setup_list);

		curveAdapter = new CurveAdapter(V.getContext(),
				R.layout.row_curve_setup, sensList);
		listview.setAdapter(curveAdapter);

		Dialog d = builder.create();
		d.setCanceledOnTouchOutside(true);

		return d;
	}

	private class CurveAdapter extends ArrayAdapter<Bundle> {

		private ArrayList<Bundle> items;

		public CurveAdapter(Context context, int textViewResourceId,
				ArrayList<Bundle> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Row views are recycled, so every value, tag and listener below is set again on each
			// call.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_curve_setup, null);
			}

			Bundle b = items.get(position);
			if (b != null) {
				int mode = b.getInt("mode");
				TextView sens = (TextView) v.findViewById(R.id.curve_sensor_name);
				if (sens != null) {
					sens.setText(b.getString("name"));
				}
				CheckBox cb = (CheckBox) v.findViewById(R.id.curve_show_hide);
				// The checkbox shows as checked when mode is at least
				// LineGraphFragment.CURVE_LINE.
				cb.setChecked(mode >= LineGraphFragment.CURVE_LINE);
				// The tag carries the row position so that the click listener reads the Bundle of
				// the row it currently shows.
				cb.setTag(position);
				cb.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Bundle b = items.get((Integer) v.getTag());
						int mode = b.getInt("mode");
						// bit 1 toggles curve visibility
						mode ^= 2;
						// The XOR changes only the visibility bit; for example, 0 becomes 2 and 3
						// becomes 1, so the style bit is kept.
						b.putInt("mode", mode);
						graph.setCurveData(sensList);
					}
				});
				ToggleButton btLine = (ToggleButton) v
						.findViewById(R.id.curve_line);
				btLine.setTag(position);
				// An even mode checks Line and an odd mode checks Dots, so exactly one of the two
				// toggles starts checked.
				btLine.setChecked(mode % 2 == 0);
				btLine.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						toggleClick(v, true, items.get((Integer)v.getTag()));
					}
				});
				ToggleButton btDots = (ToggleButton) v.findViewById(R.id.curve_dots);
				btDots.setTag(position);
				btDots.setChecked(mode % 2 == 1);
				btDots.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						toggleClick(v, false, items.get((Integer)v.getTag()));
					}				});
				Button colorButton = (Button) v.findViewById(R.id.curve_color_button);
				colorButton.setTag(position);
				// The button text shows the curve's current color; colorChanged refreshes the rows
				// so this picks up a new color.
				colorButton.setTextColor(graph.getCurveColor(position));
				colorButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Log.d("LabDebug", String.format("Color button"));
						int index = (Integer)v.getTag();
						colorChangingForCurve = index;
						lastColor = 0;
						ColorPickerDialog cpd = new ColorPickerDialog(graph.getContext(), 
								colorListener, graph.getCurveColor(index));
						cpd.show();
					}
				});

			}

			return v;
		}

	}
	
	/**
	 * Reads both toggles by position in the parent row (child 2 is Line, child 3 is Dots), so the
	 * row layout must keep that order. The button not clicked is set to the opposite of the
	 * clicked one, which keeps the two toggles exclusive.
	 */
	public void toggleClick(View v, boolean isLine, Bundle b) {
		LinearLayout row = (LinearLayout) v.getParent();
		ToggleButton btLine = (ToggleButton) row.getChildAt(2);
		ToggleButton btDots = (ToggleButton) row.getChildAt(3);
		if(isLine) {
			btDots.setChecked(!btLine.isChecked());
		}
		else {
			btLine.setChecked(!btDots.isChecked());
		}
		
		// bit 0 of mode: clear for line, set for dots
		int mode = b.getInt("mode");
		// Bit 0 is made to match the Line toggle; for example, mode 3 with Line checked becomes 2,
		// and mode 2 with Line unchecked becomes 3, while bit 1 is left alone.
		if(btLine.isChecked()) {
			if(mode%2==1)
				mode ^= 1;
		}
		else {
			if(mode%2==0)
				mode ^= 1;
		}
		b.putInt("mode", mode);

		graph.setCurveData(sensList);
		
	}	
	
	public void onDismiss(DialogInterface d) {
		Log.d("LabDebug", "my onDismiss");
		super.onDismiss(d);
	}

	@Override
	public void colorChanged(int color) {
		// Applies the color to the remembered curve index and redraws the rows, so the button text
		// takes the new color.
		Log.d("LabDebug", String.format("color selected is %d", color));
		lastColor = color;
		graph.setUserColor(colorChangingForCurve, lastColor);
		curveAdapter.notifyDataSetChanged();
	}
	@Override
	public void colorPickerDismissed() {
		// Closing the picker without a choice changes nothing, so the curve keeps its previous
		// color.
		Log.d("LabDebug", String.format("color picker dismissed"));
		
	}

}
