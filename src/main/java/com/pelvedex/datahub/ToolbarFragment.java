/*
 * Inflates the toolbar layout and, when attached, requires its host activity to implement
 * OnFragmentInteractionListener. Any other activity fails at once with a ClassCastException that
 * names it. The listener reference is held only between onAttach and onDetach.
 */
package com.pelvedex.datahub;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ToolbarFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 *
 * The toolbar of the large and medium layouts. Its buttons call GlobiLab.onToolbarButtonPressed
 * through android:onClick in the layout.
 */
public class ToolbarFragment extends Fragment {

	private OnFragmentInteractionListener mListener;

	public ToolbarFragment() {
		// Required empty public constructor
	}

	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the container
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_toolbar, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is the check: an activity of any other type throws here, and the exception
			// is rethrown with a message naming the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to an activity it has left.
		mListener = null;
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(View view);
	}

}
