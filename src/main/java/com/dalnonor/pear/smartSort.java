/*
 * Orders couples by smart match score, highest first.
 */
package com.dalnonor.pear;

import java.util.Comparator;

class smartSort implements Comparator<Couple> {
	public int compare(Couple firstCouple, Couple secondCouple){
		return secondCouple.getSmartMatchScore() - firstCouple.getSmartMatchScore();
	}
}
