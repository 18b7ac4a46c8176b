/*
 * Serializable category with an int id, a name, a checked flag starting false and a list of
 * SubjectBean entries.
 */
package com.zalravio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategeryBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public CategeryBean(int categeryID, String categeryName) {
		super();
		this.categeryID = categeryID;
		this.categeryName = categeryName;
	}
	public CategeryBean() {
		super();
		// Only this constructor creates subjectLists. The two-argument one leaves it null, so the
		// list must be assigned before anything is added.
		subjectLists = new ArrayList<SubjectBean>();
	}
	public int categeryID;
	public String categeryName;
	public boolean isChecked = false;
	public List<SubjectBean> subjectLists;
}
