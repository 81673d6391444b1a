/*
 * Single-object counterpart of the list response. The deserializer takes the first entry under
 * "_embedded", whatever its key, and parses it into the item class with a plain Gson. It then
 * stores the result in a new instance of the type named by the deserializer subclass's generic
 * argument, and returns null when that cannot be built.
 */
package com.normetia.viewranger.network.api.models;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEmbeddedResponse<E> {

    E model;

    protected E getModel() {
        return model;
    }

    public abstract class ModelDeserializer<L> implements JsonDeserializer<AbstractEmbeddedResponse> {

        public abstract Class getItemClass();

        @Override
        public AbstractEmbeddedResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            System.out.println(json);


            // Starts as the "_embedded" object itself, so if it has no entries the whole object is
            // parsed as the item.
            JsonObject jsonObject = json.getAsJsonObject().get("_embedded").getAsJsonObject().getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                // Only the first entry is used, and it must be a JSON object, or getAsJsonObject
                // throws IllegalStateException.
                jsonObject = entry.getValue().getAsJsonObject();
                break;
            }

            Gson gson = new Gson();
            Object listItem = gson.fromJson(jsonObject, getItemClass());

            try {
                // Uses the same reflection as the list deserializer: the deserializer subclass's
                // generic argument chooses the class to create.
                Object model = ((Class)((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]).newInstance();
                if (model instanceof AbstractEmbeddedResponse) {
                    ((AbstractEmbeddedResponse)model).model = listItem;
                    return (AbstractEmbeddedResponse) model;
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
