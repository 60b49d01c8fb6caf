package net.sollero.polimirun.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import net.sollero.polimirun.R;

/**
 * Only inflates the monitor layout and tells the host when its view exists.
 */
public class MonitorFragment extends Fragment{
	private OnCompleteListener mListener;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified once the
	 * fragment view has been created.
	 */
	public interface OnCompleteListener {
		void onComplete();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_monitor, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host looks up its views in onComplete, so this must run after inflation. It runs
		// again on every view creation.
		mListener.onComplete();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails at attach time if the host does not implement the callback.
			mListener = (OnCompleteListener)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnCompleteListener");
		}

	}

	@Override
    public void onResume() {
        super.onResume();
		if(getActivity()!=null) {
			final Button button = getActivity().findViewById(R.id.round_button);
			// A one-shot listener that squares the button. It removes itself because setWidth
			// triggers another layout pass, which would otherwise fire it again.
			button.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							button.setWidth(button.getHeight());
							button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					});
		}
	}

}
