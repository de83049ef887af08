/*
 * Copies every element except the one at targetIndex into a new JSONArray; a negative or too-large
 * index copies them all.
 */
package com.melveria.objects;

import org.json.JSONArray;

public class RemovableJSONArray {
	public static JSONArray removeJsonArray(JSONArray jsonArray, int targetIndex){ 
		JSONArray jArray = new JSONArray();
	 
		try{ 
		for(int i = 0; i < jsonArray.length(); i++){ 
		if(i != targetIndex){
		jArray.put(jsonArray.get(i));
		}
		}
		} catch(Exception e){
		e.printStackTrace();
		}
	 
		return jArray;
	}
}
