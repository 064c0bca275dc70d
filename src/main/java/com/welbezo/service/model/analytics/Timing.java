/*
 * Serializable pair of a proximity value and its date, fixed at construction; the explicit
 * serialVersionUID keeps serialized forms compatible.
 */
package com.welbezo.service.model.analytics;

import java.io.Serializable;
import java.util.Date;

public class Timing implements Serializable {
	
	private static final long serialVersionUID = 43L;
	
	
	private int proximity;
	private Date date;
	
	
	public Timing(int pProximity, Date pDate) {
		this.proximity = pProximity;
		this.date = pDate;
	}

	public int getProximity() {
		return proximity;
	}

	public Date getDate() {
		return date;
	}

}
