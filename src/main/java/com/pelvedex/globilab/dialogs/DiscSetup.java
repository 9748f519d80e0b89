/*
 * A setup dialog for a logger together with the tablet's own sensors. It shows one checkbox row
 * per sensor, logger sensors first and tablet sensors after, and two number pickers that choose
 * the rate and the sample count by index into the logger's lists. Checkbox changes go straight to
 * the logger or the tablet. Picker changes go to the logger through updateStateFromSetup, but
 * while a picker is still scrolling the update is held back. It is sent later either by the
 * scroll-idle callback or by a Timer that polls until the values stop changing. setDevice must be
 * called before the dialog is created. On dismiss the timer is cancelled and the GlobiLab activity
 * is told through dismissSetup.
 */
package com.pelvedex.globilab.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnScrollListener;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;

import com.pelvedex.datahub.GlobiLab;
import com.pelvedex.datahub.R;
import com.pelvedex.globilab.device.DeviceSensors;
import com.pelvedex.globilab.device.GlobiDevice;
import com.pelvedex.globilab.device.Sensors;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//
// Setup dialog that allows to set the sensors to be enabled and
// the rate and samples settings of the logger.
//

public class DiscSetup extends DialogFragment implements OnValueChangeListener, OnScrollListener {
	private SensorAdapter sensorAdapter = null;
	/**
	 * Positions 0 to nLoggerSens-1 hold logger sensors and the rest hold tablet sensors;
	 * SensorAdapter maps a position back to its owner with nLoggerSens.
	 */
	private ArrayList<Bundle> sensorList = null;
	private GlobiDevice _logger = null;
	private DeviceSensors _tablet = null;
	/**
	 * Taken once in setDevice; a tablet row's index in the tablet list is its position minus this
	 * count.
	 */
	private int nLoggerSens = 0;
	private NumberPicker ratePicker = null;
	private NumberPicker samplesPicker = null;

	public DiscSetup() {
		super();
		sensorList = new ArrayList<Bundle>();
	}

	/**
	 * gdev must not be null, because its sensor count is read here at once.
	 */
	public void setDevice(GlobiDevice gdev, DeviceSensors adev) {
		_logger = gdev;
		nLoggerSens = _logger.sensorIDs.size();
		_tablet = adev;
	}

	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.logger_setup);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View V = inflater.inflate(R.layout.disc_setup, null);
		builder.setView(V);

		// Cleared first so that creating the dialog again does not repeat the rows.
		sensorList.clear();
		if (_logger != null) {
			for (Integer id : _logger.sensorIDs)
				sensorList.add(Sensors.getSensorData(id));
			for (Integer id : _tablet.sensorIDs)
				sensorList.add(Sensors.getSensorData(id));
		}

		ListView listview = (ListView) V.findViewById(R.id.setup_sensor_list);

		sensorAdapter = new SensorAdapter(V.getContext(),
				R.layout.row_setup_sensor, sensorList);
		listview.setAdapter(sensorAdapter);
		// 50 dp converted to pixels and rounded up, used as the minimum width of each picker.
		int pickerW = (int) Math.ceil(50 * GlobiLab.logicalDensity);
		// NumberPicker exists only from Honeycomb on; below that both picker fields stay null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ratePicker = (NumberPicker) V.findViewById(R.id.setup_rate_picker);
			if (ratePicker != null) {
				ArrayList<Integer> ratesID = _logger.getRatesID();
				ratePicker.setMinValue(0);
				// The picker value is an index into ratesID; for example, three rates give values
				// 0 to 2, shown with their resource strings instead of numbers.
				ratePicker.setMaxValue(ratesID.size() - 1);
				ratePicker.setMinimumWidth(pickerW);
				String[] rateString = new String[ratesID.size()];
				for (int i = 0; i < ratesID.size(); i++)
					rateString[i] = getActivity().getString(ratesID.get(i));
				ratePicker.setDisplayedValues(rateString);
				ratePicker.setWrapSelectorWheel(false);
				ratePicker.setOnValueChangedListener(this);
				ratePicker.setOnScrollListener(this);
				// Blocking descendant focus keeps the picker's text field from taking focus, so
				// values change only by scrolling or tapping.
				ratePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			}
			samplesPicker = (NumberPicker) V.findViewById(R.id.setup_samples_picker);
			if (samplesPicker != null) {
				ArrayList<Integer> samplesID = _logger.getSamplesID();
				samplesPicker.setMinValue(0);
				samplesPicker.setMaxValue(samplesID.size() - 1);
				samplesPicker.setMinimumWidth(pickerW);
				String[] samplesString = new String[samplesID.size()];
				for (int i = 0; i < samplesID.size(); i++)
					samplesString[i] = getActivity().getString(samplesID.get(i));
				samplesPicker.setDisplayedValues(samplesString);
				samplesPicker.setWrapSelectorWheel(false);
				samplesPicker.setOnValueChangedListener(this);
				samplesPicker.setOnScrollListener(this);
				samplesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			}
		}

		// Moves both pickers to the logger's current rate and sample indices before the dialog is
		// shown.
		updateAll();
		Dialog d = builder.create();
		d.setCanceledOnTouchOutside(true);

		// A new polling timer starts each time the dialog is created; onDismiss cancels it.
		checkForUnexpectedIdle();
		return d;
	}

	/**
	 * When a logger is set, both pickers must exist, because their values are set without a null
	 * check.
	 */
	public void updateAll() {
		if (_logger != null) {
			ratePicker.setValue(_logger.rateIndex);
			samplesPicker.setValue(_logger.samplesIndex);
			Log.d("LabDebug",
					"------> update all: rate=" + _logger.rateIndex + " samp="
							+ _logger.samplesIndex);
			sensorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the rows from the logger's current sensor IDs and refreshes the list; it does
	 * nothing when no logger is set.
	 */
	public void updateExtSensors() {
		if (_logger == null) {
			return;
		}

		sensorList.clear();
		for (Integer id : _logger.sensorIDs)
			sensorList.add(Sensors.getSensorData(id));
		sensorAdapter.notifyDataSetChanged();
	}

	private class SensorAdapter extends ArrayAdapter<Bundle> {

		private ArrayList<Bundle> items;

		public SensorAdapter(Context context, int textViewResourceId,
				ArrayList<Bundle> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_setup_sensor, null);
			}

			// A tap anywhere on the row flips its checkbox and handles it as a checkbox click; the
			// listener is set again because rows are recycled.
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.d("LabDebug", String.format("In here"));
					CheckBox cb = (CheckBox) v.findViewById(R.id.sensor_switch);
					cb.setChecked(!cb.isChecked());
					onSetupCheckboxClicked(cb);
				}
			});

			Bundle b = items.get(position);
			if (b != null) {
				TextView name = (TextView) v.findViewById(R.id.sensor_name);
				if (name != null) {
					name.setText(b.getString("name"));
				}

				ImageView icon = (ImageView) v.findViewById(R.id.sensor_icon);
				if (icon != null) {
					Resources res = getResources();
					Drawable drawable = res.getDrawable(b.getInt("iconID",
							32));
					// These are layout pixels, not dp.
					icon.getLayoutParams().height = 48;
					icon.getLayoutParams().width = 48;
					icon.setImageDrawable(drawable);
				}

				CheckBox stateSwitch = (CheckBox) v
						.findViewById(R.id.sensor_switch);
				if (stateSwitch != null) {
					// Logger rows are tagged with their position; tablet rows use their index in
					// the tablet list plus ANDROID_SHIFT.
					if (!b.getBoolean("isAndroid")) {
						stateSwitch.setChecked(_logger.activeSensors
								.get(position));
						stateSwitch.setTag(position);
					} else {
						stateSwitch.setChecked(_tablet.activeSensors
								.get(position - nLoggerSens));
						// For example, with 4 logger sensors, position 5 is tablet index 1 and
						// gets tag 101.
						stateSwitch.setTag(position - nLoggerSens + ANDROID_SHIFT);
					}
				}
			}

			return v;
		}

	}

	/**
	 * Snapshot of both picker values, which the timer compares against on its next tick.
	 */
	private int lastRate, lastSamp;
	/**
	 * True while a picker change is pending; the UI callbacks and the timer thread both read and
	 * write it.
	 */
	private boolean waitingForIdle = false;
	/**
	 * When true, the next timer tick takes a new snapshot instead of comparing.
	 */
	private boolean idleCheckFirst = true;
	private Timer idleTimer;
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		Log.d("LabDebug", "<----- value changed from " + oldVal + " to "
				+ newVal);
		// A change is applied at once only if that picker's last scroll state was idle
		// (SCROLL_STATE_IDLE). During a fling it is deferred, and the scroll-idle callback or the
		// polling timer applies it later.
		if( (picker==ratePicker && lastStateRate==OnScrollListener.SCROLL_STATE_IDLE) || (picker==samplesPicker && lastStateSamples==OnScrollListener.SCROLL_STATE_IDLE) )
			_logger.updateStateFromSetup(ratePicker.getValue(),
				samplesPicker.getValue());
		else {
			// Held back; onScrollStateChange sends it on reaching idle, or the timer sends it once
			// the values stay the same.
			waitingForIdle = true;
		}
	}

	// Polls the pickers and applies the setup once their values stop changing
	public void checkForUnexpectedIdle() {
		// The task first runs after 100 ms and then every 500 ms on the Timer's own thread, not
		// the UI thread, until the dialog is dismissed.
		idleTimer = new Timer();
		idleTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// One tick takes the snapshot and a later tick compares against it. If the values
				// differ, the old snapshot stays until a scroll-state change resets
				// idleCheckFirst.
				if (waitingForIdle) {
					if (idleCheckFirst) {
						lastRate = ratePicker.getValue();
						lastSamp = samplesPicker.getValue();
						idleCheckFirst = false;
					} else {
						if (lastRate == ratePicker.getValue()
								&& lastSamp == samplesPicker.getValue()) {
							waitingForIdle = false;
							Log.d("LabDebug",
									String.format("rescued by timer loop"));
							// This call runs on the timer thread.
							_logger.updateStateFromSetup(
									ratePicker.getValue(),
									samplesPicker.getValue());
							idleCheckFirst = true;
						}
					}
				}
			}
		}, 100, 500);
	}

	// Offset added to tablet sensor tags to tell them apart from logger sensors
	public static final int ANDROID_SHIFT = 100;
	/**
	 * Both start idle, so a change made without any scrolling is applied at once.
	 */
	private int lastStateRate = OnScrollListener.SCROLL_STATE_IDLE, lastStateSamples = OnScrollListener.SCROLL_STATE_IDLE;
	
	@Override
	public void onScrollStateChange(NumberPicker view, int scrollState) {
		Log.d("LabDebug", String.format("scrollStateChanged to %d", scrollState));
		// On reaching idle with a pending change, sends the current values of both pickers.
		if (  (waitingForIdle && scrollState == OnScrollListener.SCROLL_STATE_IDLE) )
			_logger.updateStateFromSetup(ratePicker.getValue(),
					samplesPicker.getValue());
		if(view==ratePicker)
			lastStateRate = scrollState;
		if(view==samplesPicker)
			lastStateSamples = scrollState;
		// Any scroll that is not idle marks a change as pending, even before a value has changed;
		// idle clears the pending flag.
		waitingForIdle = ((scrollState != OnScrollListener.SCROLL_STATE_IDLE));
		// Forces a fresh timer snapshot after every scroll-state change.
		idleCheckFirst = true;

	}

	/**
	 * Tags below ANDROID_SHIFT are logger indexes, and the change is followed by an
	 * updateStateFromSetup call with -1 for both values; higher tags go to the tablet after the
	 * offset is removed.
	 */
	public void onSetupCheckboxClicked(View view) {
		CheckBox checkBox = (CheckBox) view;
		int tag = (Integer) view.getTag();
		Log.d("LabDebug", "checkbox clicked. tag=" + tag + " state="
				+ checkBox.isChecked());
		if (tag < ANDROID_SHIFT) {
			_logger.activeSensors.set(tag, checkBox.isChecked());
			_logger.updateStateFromSetup(-1, -1);
		} else {
			_tablet.setActive(tag - ANDROID_SHIFT, checkBox.isChecked());
		}
	}

	public void onDismiss(DialogInterface d) {
		Log.d("LabDebug", "my onDismiss");
		idleTimer.cancel();
		// The hosting activity must be a GlobiLab, or this cast fails.
		GlobiLab callingActivity = (GlobiLab) getActivity();
		callingActivity.dismissSetup();
		super.onDismiss(d);
	}

	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// 700 dp converted to pixels and rounded up for the width, while the height wraps the
			// content.
			int dialogWidth = (int) Math.ceil(GlobiLab.logicalDensity * 700);
			getDialog().getWindow()
					.setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
		}
	}

}
