/*
 * Defines the base for parcelable entities: subclasses write their fields in writeToParcel and
 * read them back in the same order in readFromParcel, which the Parcel constructor invokes.
 * Helpers move typed ArrayLists and HashMaps through a Parcel, turn objects into JSON with Gson,
 * and compare strings ignoring case and emptiness. equalData must be overridden before it is used.
 */
package com.norrodor.adverdriver.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Entity Class
 * 
 */
abstract public class EntityObject implements Parcelable {
	
	
	protected abstract void readFromParcel(Parcel in);
	
	static final int DEFAULT_PARCELABLE_FLAG = 0;
	
	/**
	 * Empty constructor
	 */
	public EntityObject() {
		
	}
	
	/**
	 * Parcelable constructor
	 * @param in
	 */
	public EntityObject(Parcel in) {
		// This runs before any subclass field initializer, so a subclass field with an initializer
		// would overwrite the value read here.
		this.readFromParcel(in);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	protected <T extends Parcelable> ArrayList<T> readParcelableArrayList(Parcel in, Class<T> classT){
		// The class loader of classT lets the Parcel rebuild the elements that
		// writeParcelableArrayList wrote.
		Parcelable[] array = in.readParcelableArray(classT.getClassLoader());
		ArrayList<T> newArray = new ArrayList<>();
		for(Parcelable item : array)
			newArray.add((T) item);
	    return newArray;
	}
	
	protected <T extends Parcelable> void writeParcelableArrayList(Parcel dest, ArrayList<T> t, Class<T> classT){
		@SuppressWarnings("unchecked")
		T[] resultArr  = (T[])Array.newInstance(classT, t.size());
		dest.writeParcelableArray(t.toArray(resultArr), DEFAULT_PARCELABLE_FLAG);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	abstract public void writeToParcel(Parcel dest, int flags);
	

	
	public JSONObject getJSON(){
		Gson gson = new Gson();
		String sJSON = gson.toJson(this);
		JSONObject json;
		try {
			// The Gson output is parsed again into an org.json object; if parsing fails, an empty
			// object is returned instead of an exception.
			json = new JSONObject(sJSON);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		return json;
	}
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	
	public static JSONArray  toJsonArray(Object[] t){
	Gson gson = new Gson();
	JSONArray json;
	try {
		json = new JSONArray(gson.toJson(t));
	} catch (JSONException e) {
		json = new JSONArray();
	}	
		return json;
	}	
	
	public static JSONArray toJsonArray(ArrayList<?> arrayEntityList){
		return toJsonArray( arrayEntityList.toArray());
	}
	
    public void writeHashMap(Parcel out, HashMap<?,?> object) {
    	Set<?> set = object.keySet();
        // The entry count comes first so that readHashMap knows how many key and value pairs
        // follow.
        out.writeInt(set.size());
        for (Object key : set){
        	
            out.writeValue(key);
            out.writeValue(object.get(key));
        }
    }

    public <T,B> HashMap<T,B> readHashMap(Parcel in,Class<T> classT,Class<B> classB) {
        final int N = in.readInt();
        HashMap<T,B> returnMap = new HashMap<>(N);
        for (int i=0; i<N; i++) {
            // Keys and values are read alternately, mirroring writeHashMap; the casts are
            // unchecked, so wrong classes show up only when the entries are used.
            Object k = in.readValue(classT.getClassLoader());
            Object v = in.readValue(classB.getClassLoader());   
            returnMap.put((T) k, (B) v);
        }
        return returnMap;
    }
    
    /**
     * Compare contained data
     * return true - if the other object contains the same content
     * @return
     */
    public boolean equalData(EntityObject containObject){
		// Subclasses that compare content, such as GPSInfo, override this.
		throw new IllegalArgumentException("No Implement in current Class");
    }
    

    /** 
     *  Null safe, case insensitive string compare; two empty strings are equal,
     *  an empty and a non-empty string are not
     *  <br><code>result = string1.equalsIgnoreCase(string2)</code>
     * @param string1
     * @param string2
     * @return result
     */
    protected static boolean safeEqualStrings(String string1,String string2){
	  // For example, null and an empty string are equal, "a" and null are not, and "Abc" and "abc"
	  // are equal.
	  return ((TextUtils.isEmpty(string1)&&TextUtils.isEmpty(string2)))?true:
    	 (TextUtils.isEmpty(string1) || TextUtils.isEmpty(string2))? false:string1.equalsIgnoreCase(string2);
    } 
    

}
