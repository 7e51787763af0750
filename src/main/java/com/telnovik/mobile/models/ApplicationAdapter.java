package com.telnovik.mobile.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnovik.mobile.R;
import com.telnovik.mobile.managers.SharedPreferenceManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over the first eight entries of the shared application list; a position is the
 * position among the entries that it shows.
 */
public class ApplicationAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
	private List<Application> shownApplications = new ArrayList<>();

	/**
	 * The shown entries are picked once here, so later changes to the list are not followed.
	 */
	public ApplicationAdapter(Context c,List<Application> applications) {

		inflater = LayoutInflater.from(c);
		context = c;
		getEnabledAppCount(applications);
	}

	// Only the first eight applications belong to this adapter; the rest are shown by ApplicationAdapter2
	private int getEnabledAppCount(List<Application> applications){

		Application application;
		// A list of fewer than eight entries gives fewer cells. Only enabled entries marked for
		// the main screen are counted.
		for (int i = 0; i < Math.min(8, applications.size()); i++) {
			application=applications.get(i);
			if(application.isAppEnabled() && application.isAvailableInMain()){
				shownApplications.add(application);
			}

		}

		return shownApplications.size();
	}
	@Override
	public int getCount() {
		return shownApplications.size();
	}

	@Override
	public Object getItem(int position) {
		return shownApplications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("POSITION",String.valueOf(position));
		final Application application;

		application = shownApplications.get(position);

		// A fresh row is inflated for each call, and its holder is attached as the tag.
		convertView = LayoutInflater.from(context).inflate(R.layout.linearlayout_application, null);
		ImageView applicationImageView = convertView.findViewById(R.id.applicationImageView);
		TextView applicationLabelTextView = convertView.findViewById(R.id.applicationLabelTextView);
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		int width = displayMetrics.widthPixels ;

		ViewGroup.LayoutParams layoutParams = applicationImageView.getLayoutParams();

		// The icon is a square one fifth of the screen width. For example, 1080 px wide gives 216
		// × 216 px.
		layoutParams.height =  width / 5;
		layoutParams.width = layoutParams.height;


		convertView.setTag(new ViewHolder(applicationImageView,applicationLabelTextView));
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Only enabled main-screen entries are kept, so each one is shown.
		loadUi(viewHolder, application);
		return convertView;
	}

	private void loadUi(ViewHolder viewHolder, Application application){
		if(!application.isWarningEnabled()){
			// INVISIBLE keeps the label's space, so icons stay aligned whether or not a badge
			// shows.
			viewHolder.applicationLabelTextView.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.applicationLabelTextView.setText("!");
			viewHolder.applicationLabelTextView.setVisibility(View.VISIBLE);
		}

		int pushCount= SharedPreferenceManager.getIntValue(SharedPreferenceManager.SharedPreferenceKey.PUSH_COUNT,
		context.getApplicationContext());

		// For "My Messages", a positive push count replaces the "!" warning text. A count of zero
		// or below leaves the warning state as set above.
		if(application.getName().equals("My Messages") && pushCount>0){
			viewHolder.applicationLabelTextView.setText(String.valueOf(pushCount));
			viewHolder.applicationLabelTextView.setVisibility(View.VISIBLE);
		}

		Picasso.get()
				.load(application.getImageUrl())
				.placeholder(R.drawable.progress_animation)
				.into(viewHolder.applicationImageView);

	}
	private class ViewHolder{
		private ImageView applicationImageView;
		private TextView applicationLabelTextView;

		ViewHolder(ImageView applicationImageView,TextView applicationLabelTextView) {
			this.applicationImageView = applicationImageView;
			this.applicationLabelTextView = applicationLabelTextView;
		}
	}


}
