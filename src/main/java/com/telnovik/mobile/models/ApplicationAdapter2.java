/*
 * Backs a grid with the enabled, main-screen entries found from index eight onward of an
 * application list, the part the other grid adapter skips. The list is filtered once in the
 * constructor, so positions index the filtered copy and later changes to the source are not seen.
 * Each cell is inflated anew, sized from the screen width, and given a warning badge and a
 * Picasso-loaded image.
 */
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ApplicationAdapter2 extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<Application> applications;
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;

	public ApplicationAdapter2(Context c,List<Application> applications) {

		inflater = LayoutInflater.from(c);
		context = c;
		this.applications=filterList(applications);
	}
	public int enabledAppCount=0;

	private List<Application> filterList(List<Application> applications){

		List<Application> filteredList = new ArrayList<>();

		// Starting at eight skips the first eight entries, so a list of eight or fewer gives an
		// empty adapter. Example: twelve entries with indexes 9 and 11 disabled leave two cells,
		// from indexes 8 and 10.
		for (int i = 8; i < applications.size(); i++) {
			Application application = applications.get(i);

			if(application.isAppEnabled() && application.isAvailableInMain()){
				filteredList.add(application);
			}

		}

		return filteredList;
	}


	@Override
	public int getCount() {
		return applications.size();
	}

	@Override
	public Application getItem(int position) {
		return applications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("POSITION",String.valueOf(position));
		final Application application;
		application = applications.get(position);

		// A new view is inflated on every call, so convertView is never reused.
		convertView = LayoutInflater.from(context).inflate(R.layout.linearlayout_application, null);
		ImageView applicationImageView = convertView.findViewById(R.id.applicationImageView);
		TextView applicationLabelTextView = convertView.findViewById(R.id.applicationLabelTextView);
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		int width = displayMetrics.widthPixels ;

		ViewGroup.LayoutParams layoutParams = applicationImageView.getLayoutParams();

		// The icon is a square a fifth of the screen width: a screen 1080 pixels wide gives 216 by
		// 216.
		layoutParams.height =  width / 5;
		layoutParams.width = layoutParams.height;


		convertView.setTag(new ViewHolder(applicationImageView,applicationLabelTextView));

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		loadUi(viewHolder, application);


		return convertView;
	}

	/**
	 * Unlike the other grid adapter, this one draws no push-count badge.
	 */
	private void loadUi(ViewHolder viewHolder, Application application){
		if(!application.isWarningEnabled()){
			viewHolder.applicationLabelTextView.setVisibility(View.INVISIBLE);
		}else{
			viewHolder.applicationLabelTextView.setText("!");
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
