package com.welbezo.service;

/**
 * Proximity object to hold proximity information
 * 
 *
 */
public class Proximity {
	/**
	 * -1 marks "no reading yet" for each proximity field.
	 */
	private int lastProximity = -1;
	private int currentProximity = -1;
	private int tempProximity = -1;
	
	private int tempProximityTrustworthiness = 0;
	private int proximityTrustworthinessTreshold = 1;
	private boolean hasTransitioned = false;
	

	/**
	 * Sets the proximity, keeping the previous one as last proximity when it changes
	 * 
	 * @param proximity
	 */
	public void setProximity(int proximity) {

		// The first reading fills both last and current, so they stay equal until the value
		// changes. For example, readings 2, 3, 3 leave last at 2 and current at 3.
		if (lastProximity == -1) {
			lastProximity = proximity;
		}

		if (currentProximity == -1) {
			currentProximity = proximity;
		}

		hasTransitioned = proximity != currentProximity;
		if (hasTransitioned) {

			lastProximity = currentProximity;
			currentProximity = proximity;

		}
	}
	
	/**
	 * Returns Last Proximity or zone
	 * @return
	 */
	public int getLastProximity() {
		return lastProximity;
	}

	/**
	 * Sets Last Proximity or zone
	 */
	public void setLastProximity(int lastProximity) {
		this.lastProximity = lastProximity;
	}
		
	/**
	 * Returns Current Proximity or zone
	 * @return
	 */
	public int getCurrentProximity() {
		return currentProximity;
	}
	
	/**
	 * Sets Current Proximity or zone
	 */
	public void setCurrentProximity(int currentProximity) {
		this.currentProximity = currentProximity;
	}
	
	/**
	 * Check if Beacon has transitioned or changed zones
	 * @return
	 */
	public boolean hasTransitioned(){
		return hasTransitioned;
	}

}
