package com.selvalix.mobile;

public abstract class GpsAbstract {
	
	public abstract void start2();
	public abstract int distance(int lonA, int latA, int lonB, int latB);
	
}
