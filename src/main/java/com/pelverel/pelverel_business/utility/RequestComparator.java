/*
 * Orders RequestPojo objects by their created_at_unix value, larger values first; equal values
 * compare as 0.
 */
package com.pelverel.pelverel_business.utility;

import com.pelverel.pelverel_business.beans.RequestData.RequestPojo;

import java.util.Comparator;

public class RequestComparator implements Comparator {
	@Override
	public int compare(Object requestO1, Object requestO2) {
		// Raw Comparator, so any element that is not a RequestPojo throws ClassCastException here.
		RequestPojo req1 = (RequestPojo)requestO1;
		RequestPojo req2 = (RequestPojo)requestO2;
		
		// newest requests first
		return req1.getCreated_at_unix() == req2.getCreated_at_unix() ? 0 :  req1.getCreated_at_unix()<req2.getCreated_at_unix() ? 1 : -1;	
	}

}
