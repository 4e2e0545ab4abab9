/*
 * Base for location sources: start begins tracking, distance measures between two points.
 */
package com.selvalix.mobile;

public abstract class GpsAbstract {
	
	public abstract void start();
	public abstract int distance(int lonA, int latA, int lonB, int latB);
	
}
