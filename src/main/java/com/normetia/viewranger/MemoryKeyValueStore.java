/*
 * Keeps boolean and int values under string keys in a Gson JsonObject. Puts swallow every failure,
 * and getters return the given default when a key is missing or of the wrong type. Java
 * serialization skips the field and writes the JSON text instead.
 */
package com.normetia.viewranger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A simple in-memory store for primitive values, backed by a JSON object
 */
public class MemoryKeyValueStore implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	transient private JsonObject json = new JsonObject();

	public MemoryKeyValueStore() {
		
	}
	
	public MemoryKeyValueStore(JsonObject json) {
		this.json = json;
	}
	
	public MemoryKeyValueStore(String s) {
		// Throws if the text does not parse to a JSON object.
		this(new JsonParser().parse(s).getAsJsonObject());
	}
	

	public void put(String key, boolean value) {
		try {
			json.addProperty(key, value);
		} catch (Exception e) {
		}
	}
	
	public void put(String key, int value) {
		try {
			json.addProperty(key, value);
		} catch (Exception e) {
		}
	}

	
	public boolean has(String name) {
		return json.has(name);
	}
	
	public boolean isEmpty() {
		return json.size() == 0;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			return json.get(key).getAsBoolean();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key makes json.get return null, and the NPE is caught. A value like "abc"
			// fails parsing. Either way getInt("x", 5) returns 5.
			return json.get(key).getAsInt();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
		String serialized = json.toString();
		// writeUTF throws UTFDataFormatException if the encoded text passes 65535 bytes.
		out.writeUTF(serialized);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		String serialized = in.readUTF();
		try {
			json = (JsonObject) new JsonParser().parse(serialized);
		} catch (Exception e) {
		}
	}

	public JsonObject getJson() {
		// Returns the live backing object, so changes to it show up in this store.
		return json;
	}
	
	public String toString() {
		return json.toString();
	}

}
