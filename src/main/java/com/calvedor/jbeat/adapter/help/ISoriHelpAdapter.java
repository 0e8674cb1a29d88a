/*
 * Adapter whose rows are inflated from the layout id passed in, each holding one ImageView with id
 * help_popup_Img. getItem returns an entry's drawable id and getItemId its position. currPos is
 * only stored and returned here, so callers keep it current.
 */
package com.calvedor.jbeat.adapter.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvedor.jbeat.R;

import java.util.ArrayList;

	/**
	 * Shows one help image per entry. Each entry's image is a drawable resource id.
	 */
	public class ISoriHelpAdapter extends BaseAdapter {
	    ArrayList<ISoriHelpList> items = new ArrayList<ISoriHelpList>();
	    /**
	     * Stays 0 until setCurrPos is called.
	     */
	    int currPos;
	    int layout;
	 
	    @SuppressWarnings("unused")
		Context context;
	    LayoutInflater inflater;
	 
	    public ISoriHelpAdapter(Context context, int layout, ArrayList<ISoriHelpList> items) {
	        this.context = context;
	        this.inflater = (LayoutInflater) context.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.items = items;
	        this.layout = layout;
	    }
	 
	    public int getCount() {
	        return items.size();
	    }
	 
	    public int getCurrPos(){
	    	return currPos;
	    }
	    
	    public void setCurrPos(int pos){
	    	this.currPos = pos;
	    }
	    
	    public Integer getItem(int position) {
	        return items.get(position).image;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView; 
	        ViewHolder holder;
	       
	            if (convertView == null) {
	            	// Passing the parent with false applies its layout params without attaching
	            	// the view; the list attaches it itself.
	            	v = inflater.inflate(layout, parent, false);
	            	holder = new ViewHolder();
	            	holder.helpImg = (ImageView) v.findViewById(R.id.help_popup_Img);
	            	v.setTag(holder);            	
	            } else {
	    	    	holder = (ViewHolder) v.getTag();        	
	            }	        
	     
	            // Set on every call, because a recycled row still shows the image of its old
	            // position.
	            holder.helpImg.setImageResource(items.get(position).image);
	 
	        return v;
	    }
	 
	    /**
	     * Caches the image view in the row tag so findViewById runs once per inflated row.
	     */
	    static class ViewHolder {
	    	protected ImageView helpImg;
	    }
	    
	}
