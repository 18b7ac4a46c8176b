/*
 * Plain serializable data with public fields and no behaviour; isSelected starts false and changes
 * only when callers set it.
 */
package com.zalravio.model;

import java.io.Serializable;

/**
 * 下拉列表每一项的实例
 * 
 */
public class SelectionItem implements Serializable {

	private static final long serialVersionUID = 8020166132262934739L;

	/**
	 * 此项的ID
	 */
	public String id;

	/**
	 * 此项的具体内容
	 */
	public String value;

	/**
	 * 用于判断此项是否被选中 TRUE：已被选中 FALSE:未选中
	 */
	public boolean isSelected = false;

}
