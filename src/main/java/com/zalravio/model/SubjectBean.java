package com.zalravio.model;

import java.io.Serializable;

public class SubjectBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	
	
	public SubjectBean() {
		super();
	}

	/**
	 * The second argument is stored as kaoshiId despite its ImageId name. isNormalFlag keeps its
	 * default of 1.
	 */
	public SubjectBean(String kaoshiName,int ImageId) {
		super();
		this.kaoshiName = kaoshiName;
		this.kaoshiId = ImageId;
	}

	public SubjectBean(String kaoshiName,int ImageId,int isNormalFlag) {
		super();
		this.isNormalFlag = isNormalFlag;
		this.kaoshiName = kaoshiName;
		this.kaoshiId = ImageId;
	}
	public int kaoshiId;
	public String kaoshiName;
	public boolean isSelected;
	public String kaoshiImageUrl;
	public int column_index;
	public int type;
	public int isNormalFlag = 1;
	public String toString(){
		return "kaoshiId = "+kaoshiId + " kaoshiName = "+kaoshiName + " column_index = " + column_index;
	}
}
