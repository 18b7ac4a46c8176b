/*
 * Serializable exam entry with an int id, name, image URL, column index, type and selection flag.
 */
package com.zalravio.model;

import java.io.Serializable;

public class KaoShi  implements Serializable{
	
	private static final long serialVersionUID = -3877282367132049637L;

	public int kaoshiId;
	public String kaoshiName;
	public boolean isSelected;
	public String kaoshiImageUrl;
	public int column_index;
	public int type;
	
	/**
	 * Prints only id, name and column index; image URL, type and selection flag are left out.
	 */
	public String toString(){
		return "kaoshiId = "+kaoshiId + " kaoshiName = "+kaoshiName + " column_index = " + column_index;
	}
}
