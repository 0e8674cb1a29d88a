package com.calvedor.jbeat.adapter.help;

/**
 * One help page, given as a drawable resource id.
 */
public class ISoriHelpList {
    Integer Image;

    public ISoriHelpList(Integer aImage){
    	
        this.Image = aImage;
    }
}
