/*
 * Wraps a list of id strings; getId removes the entry it returns, so later indices shift down by
 * one after each call.
 */
package com.dalnonor.pear;

import java.util.ArrayList;

public class Identifiers {
	private ArrayList<String> IDs;
	
	public Identifiers() {
		IDs = new ArrayList<String>();
	}
	
	public Identifiers(ArrayList<String> copy) {
		IDs = new ArrayList<String>(copy);
	}
	
	public void addId(final String new_id) {
		IDs.add(new_id);
	}
	
	public String getId(final int pos) {
		return IDs.remove(pos);
	}
	
	public ArrayList<String> getIds() {
		return IDs;
	}
	
	public void clearIds() {
		IDs.clear();
	}
}
