/*
 * Removes one element from a JSONArray by copying every other element, in order, into a new array.
 */
package com.cydanix.android.func;

import org.json.JSONArray;
import org.json.JSONException;

public class FuncJson {

	public static JSONArray removeJSONArrayItem(JSONArray json, int index) {
		JSONArray resultJson = new JSONArray();
		// An index out of range gives back an empty array rather than a copy, e.g. index 3 on an
		// array of length 3.
		if (index < 0 || index >= json.length()) 
			return resultJson;
		for (int i=0;i < json.length(); i++) {
			if (i != index) {
				try {
					resultJson.put(json.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return resultJson;
	}
	
}
