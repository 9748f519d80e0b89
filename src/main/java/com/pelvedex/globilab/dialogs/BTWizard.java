/*
 * A dialog fragment that walks the user through pairing a logger over Bluetooth. In the discovery
 * step it fills a list from addDevice calls. A list tap stores the chosen name and shows pairing
 * instructions, and Next moves on to the pairing-code prompt. The last step posts the name to the
 * handler given by setHandler and closes the dialog. setMode is the only place mode is assigned,
 * and it updates the text, image, buttons and list for each step. onCreateDialog must run before
 * addDevice or setMode, because both use the views and adapter it creates.
 */
package com.pelvedex.globilab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;

import java.util.ArrayList;

//
// Wizard dialog that lists discovered loggers and guides the user through Bluetooth pairing.
//

public class BTWizard extends DialogFragment {

	private BTWizard wizard;
	/**
	 * The adapter is built on this same list, so addDevice only appends here and then calls
	 * notifyDataSetChanged to show the new row.
	 */
	private ArrayList<String> devices = null;
	private ArrayAdapter<String> arrayAdapter = null;
	private ImageView image = null;
	private ListView listview = null;
	private TextView text = null;
	private Button btnNext = null;
	private Button btnBack = null;
	private Handler handler;
	private String devName;

	/**
	 * The normal flow runs 1, 2, 3, 4, 5; setMode has no case for MODE_DISMISS, so setting it only
	 * records the mode.
	 */
	public final static int MODE_DISCOVER = 1;
	public final static int MODE_DISCOVER_NONEMPTY = 2;
	public final static int MODE_PUT_INTO_PAIRING_MODE = 3;
	public final static int MODE_PUT_PAIRING_CODE = 4;
	public final static int MODE_DO_PAIRING = 5;
	public final static int MODE_DISMISS = 6;

	/**
	 * The current step; the Next listener and addDevice both branch on it.
	 */
	private int mode;

	public BTWizard() {
		super();
		devices = new ArrayList<String>();
		wizard = this;
	}

	int lastColor = 0;

	int colorChangingForCurve = 0;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.bluetooth_pairing_wizard);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View V = inflater.inflate(R.layout.bt_wizard, null);
		builder.setView(V);

		listview = (ListView) V.findViewById(R.id.bt_device_list);
		image = (ImageView) V.findViewById(R.id.bt_image);
		text = (TextView) V.findViewById(R.id.bt_title);
		btnNext = (Button) V.findViewById(R.id.bt_next);
		btnBack = (Button) V.findViewById(R.id.bt_back);
		btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Next advances only from steps 3 and 4 and does nothing in any other step; it
				// stays hidden until step 3.
				switch (mode) {
				case MODE_PUT_INTO_PAIRING_MODE:
					setMode(MODE_PUT_PAIRING_CODE);
					break;
				case MODE_PUT_PAIRING_CODE:
					setMode(MODE_DO_PAIRING);
					break;
				default:
					break;
				}
			}
		});

		arrayAdapter = new ArrayAdapter<String>(V.getContext(),
				android.R.layout.simple_list_item_1, devices);
		listview.setAdapter(arrayAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Rows use simple_list_item_1, whose view is a TextView, so this reads back the
				// device name that was shown.
				String info = ((TextView) v).getText().toString();
				Log.d("LabDebug", String.format("will try to pair %s", info));
				devName = info;
				setMode(MODE_PUT_INTO_PAIRING_MODE);
			}
		});

		Dialog d = builder.create();
		d.setCanceledOnTouchOutside(true);

		// Discovery starts with both buttons hidden and no image; the first addDevice call moves
		// the dialog to the selection prompt.
		setMode(MODE_DISCOVER);
		return d;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * Each case changes only the widgets it names, so earlier settings carry over; for example,
	 * MODE_DISCOVER_NONEMPTY changes only the text, and the buttons stay hidden.
	 */
	public void setMode(int newmode) {
		mode = newmode;
		Resources res;
		Drawable drawable;
		switch (mode) {
		case MODE_DISCOVER:
			text.setText(R.string.searching_for_loggers_);
			image.setImageDrawable(null);
			btnNext.setVisibility(View.GONE);
			btnBack.setVisibility(View.GONE);
			break;
		case MODE_DISCOVER_NONEMPTY:
			text.setText(R.string.select_a_logger_for_pairing);
			break;
		case MODE_PUT_INTO_PAIRING_MODE:
			text.setText(getActivity().getString(
					R.string.press_and_hold_the_logger_scroll_key)
					+ "\n"
					+ getActivity().getString(
							R.string.the_logger_will_produce_a_long_beep)
					+ "\n"
					+ getActivity().getString(
							R.string.and_the_screen_will_show_bt_pairing));
			res = getResources();
			drawable = res.getDrawable(R.drawable.bt_pairing);
			image.setImageDrawable(drawable);
			btnNext.setVisibility(View.VISIBLE);
			// The device list stays hidden for all later steps, since no case shows it again.
			listview.setVisibility(View.GONE);
			break;
		case MODE_PUT_PAIRING_CODE:
			text.setText(getActivity().getString(
					R.string.press_pair_to_pair_device)
					+ " " + devName + ".\n" + getString(R.string.when_requested_enter_the_code_1234));
			image.setImageDrawable(null);
			btnNext.setVisibility(View.VISIBLE);
			// In the final prompt Next is relabelled as the pair action, and a click on it reaches
			// MODE_DO_PAIRING.
			btnNext.setText(R.string.pair);

			break;

		case MODE_DO_PAIRING:
			// Hand the selected device name to the owner for pairing
			handler.obtainMessage(GlobiLab.MESSAGE_BTWIZ_DO_PAIRING, -1, -1, devName).sendToTarget();
			// handler must be set by this point, because the message is obtained from it before
			// the dialog is dismissed.
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the first device changes the step, from searching to selection; later calls, including
	 * duplicate names, just append and refresh.
	 */
	public void addDevice(String devname) {
		devices.add(devname);
		if (mode == MODE_DISCOVER)
			setMode(MODE_DISCOVER_NONEMPTY);
		arrayAdapter.notifyDataSetChanged();
	}

	public void onDismiss(DialogInterface d) {
		Log.d("LabDebug", "my onDismiss");
		super.onDismiss(d);
	}

	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// A height of 500 dp becomes pixels, rounded up; for example, a density of 2.0 gives
			// 1000 px, while the width wraps the content.
			float dpHeight = 500.0f;
			int dialogHeight = (int) Math.ceil(GlobiLab.logicalDensity
					* dpHeight);
			getDialog().getWindow().setLayout(LayoutParams.WRAP_CONTENT,
					dialogHeight);
		}
	}

}
