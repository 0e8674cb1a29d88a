/*
 * Holds one help entry's drawable resource id, read by ISoriHelpAdapter.
 */
package com.calvedor.jbeat.adapter.help;

public class ISoriHelpList {
    Integer image;

    public ISoriHelpList(Integer image){
    	
        this.image = image;
    }
}
