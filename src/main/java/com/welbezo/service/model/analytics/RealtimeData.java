/*
 * Pairs one realtime timing sample with a string id, both held in public fields.
 */
package com.welbezo.service.model.analytics;

public class RealtimeData {
	
	public RealtimeTiming timings;
	public String id;
}
