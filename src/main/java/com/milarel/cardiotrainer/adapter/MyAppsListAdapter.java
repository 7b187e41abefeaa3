/*
 * Binds an array of AppDescriptor items to list rows built from the myapps_list_row layout,
 * showing each item's name, description and category. getView inflates a row only when the list
 * passes no recycled view. It keeps that row's three text views in a ViewHolder stored as the
 * row's tag, then fills them from the item at the given position.
 */
package com.milarel.cardiotrainer.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milarel.cardiotrainer.CardioTrainer.R;
import com.milarel.myapps.AppDescriptor;

public class MyAppsListAdapter extends ArrayAdapter<AppDescriptor>{
	private final Activity context;
	private final AppDescriptor[] appList;
	
	/**
	 * Holds a row's text views so that a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
	    public TextView title;
	    public TextView description;
	    public TextView caterogy;
	  }
	
	public MyAppsListAdapter(Activity context, AppDescriptor[] objects) {
		super(context, R.layout.myapps_list_row, objects);
		this.appList = objects;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		    // reuse views
		    if (rowView == null) {
		      LayoutInflater inflater = context.getLayoutInflater();
		      rowView = inflater.inflate(R.layout.myapps_list_row, null);
		      // configure view holder
		      ViewHolder viewHolder = new ViewHolder();
		      viewHolder.title = (TextView) rowView.findViewById(R.id.myapp_title);
		      viewHolder.description = (TextView) rowView.findViewById(R.id.myapp_description);
		      viewHolder.caterogy = (TextView) rowView.findViewById(R.id.myapp_caterogy);
		      rowView.setTag(viewHolder);
		    }

		    // fill data
		    AppDescriptor app = appList[position];
		    // A recycled row always carries a holder, because every row is tagged with one when it
		    // is first inflated.
		    ViewHolder holder = (ViewHolder) rowView.getTag();
		    holder.title.setText(app.getName());
		    holder.description.setText(app.getDescription());
		    holder.caterogy.setText(app.getCategory());

		    return rowView;
	}
}
