/*
 * Builds a new Gson on each call: pretty-printed, with a fixed date pattern, and with adapters for
 * Double and VRCoordinate.
 */
package com.normetia.viewranger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/** Wrapper class with some convenience setup methods for creating a configured Gson instance.
 * 
 *
 */
public class JsonSerialization {
	
	public static Gson getGson() {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeSpecialFloatingPointValues();
		builder.setPrettyPrinting();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		// NaN doubles are written as null, other values as plain decimals
		builder.registerTypeAdapter(Double.class, new JsonSerializer<Double>(){
			public JsonElement serialize(Double src, Type typeOfSrc,JsonSerializationContext context) {
				// A NaN value becomes JSON null, so it reads back as null, not NaN.
				if (src.isNaN()) {
					return JsonNull.INSTANCE;
				} else {
					// BigDecimal.valueOf goes through Double.toString, so 0.1 is written as 0.1,
					// not as its full binary expansion.
					BigDecimal bigdecimal = BigDecimal.valueOf(src.doubleValue());
					return new JsonPrimitive(bigdecimal);
				}
			}
		});
		
		builder.registerTypeAdapter(VRCoordinate.class, new JsonSerializer<VRCoordinate>() {
			public JsonElement serialize(VRCoordinate src, Type typeOfSrc, JsonSerializationContext context) {
				// Coordinates are always serialized as a lat/lon coordinate
				return context.serialize(new VRLatLonCoordinate(src.getLatitude(), src.getLongitude()));
			};
		});
		
		builder.registerTypeAdapter(VRCoordinate.class, new InstanceCreator<VRCoordinate>() {

			// When reading into a VRCoordinate, Gson fills a fresh VRLatLonCoordinate that starts
			// at 0,0.
			public VRCoordinate createInstance(Type type) {
				return new VRLatLonCoordinate(0.0, 0.0);
			}
			
		});
		Gson gson = builder.create();
		return gson;
	}

}
