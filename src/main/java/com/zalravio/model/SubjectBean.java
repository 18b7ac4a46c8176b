/*
 * Serializable subject entry with the same id, name, image, column, type and selection fields as
 * KaoShi. It adds isNormalFlag, which is 1 unless a constructor sets it.
 */
package com.zalravio.model;

import java.io.Serializable;

public class SubjectBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	
	
	public SubjectBean() {
		super();
	}

	/**
	 * isNormalFlag keeps its default of 1.
	 */
	public SubjectBean(String kaoshiName,int kaoshiId) {
		super();
		this.kaoshiName = kaoshiName;
		this.kaoshiId = kaoshiId;
	}

	/**
	 * The only constructor that overrides isNormalFlag; the others leave it at 1.
	 */
	public SubjectBean(String kaoshiName,int kaoshiId,int isNormalFlag) {
		super();
		this.isNormalFlag = isNormalFlag;
		this.kaoshiName = kaoshiName;
		this.kaoshiId = kaoshiId;
	}
	public int kaoshiId;
	public String kaoshiName;
	public boolean isSelected;
	public String kaoshiImageUrl;
	public int column_index;
	public int type;
	public int isNormalFlag = 1;
	/**
	 * Prints only id, name and column index; isNormalFlag, type, image URL and selection are left
	 * out.
	 */
	public String toString(){
		return "kaoshiId = "+kaoshiId + " kaoshiName = "+kaoshiName + " column_index = " + column_index;
	}
}
