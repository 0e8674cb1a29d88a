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
	 * Shows one help image per entry. Each entry's Image is a drawable resource id.
	 */
	public class ISoriHelpAdapter extends BaseAdapter {
	    ArrayList<ISoriHelpList> arSrc = new ArrayList<ISoriHelpList>();
	    /**
	     * Stored and returned only. getView never reads it.
	     */
	    int currPos;
	    int layout;
	 
	    @SuppressWarnings("unused")
		Context MainItem;
	    LayoutInflater Inflater;
	 
	    public ISoriHelpAdapter(Context context, int alayout, ArrayList<ISoriHelpList> aarSrc) {
	        this.MainItem = context;
	        this.Inflater = (LayoutInflater) context.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.arSrc = aarSrc;
	        this.layout = alayout;
	    }
	 
	    public int getCount() {
	        return arSrc.size();
	    }
	 
	    public int getCurrPos(){
	    	return currPos;
	    }
	    
	    public void setCurrPos(int pos){
	    	this.currPos = pos;
	    }
	    
	    /**
	     * Returns the drawable resource id of the entry, not a view or a list object.
	     */
	    public Integer getItem(int position) {
	        return (Integer) arSrc.get(position).Image;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView; 
	        ViewAccounter holder;
	       
	            if (convertView == null) {
	            	// Passing parent with false takes the layout params from the parent but leaves
	            	// the row unattached, as the list requires.
	            	v = Inflater.inflate(layout, parent, false);
	            	holder = new ViewAccounter();
	            	holder.Language_Help_Img = (ImageView) v.findViewById(R.id.help_popup_Img);
	            	v.setTag(holder);            	
	            } else {
	    	    	holder = (ViewAccounter) v.getTag();        	
	            }	        
	     
	            // The image is set on every call because recycled rows can come from any position.
	            holder.Language_Help_Img.setImageResource(arSrc.get(position).Image);
	 
	        return v;
	    }
	 
	    static class ViewAccounter {
	    	protected ImageView Language_Help_Img;
	    }
	    
	}
