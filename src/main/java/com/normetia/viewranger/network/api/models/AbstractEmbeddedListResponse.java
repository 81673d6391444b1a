/*
 * Parses responses whose "_embedded" object holds a list. The deserializer takes the first
 * array-valued entry under "_embedded", converts each element into the item class supplied by the
 * subclass, and stores the result in a new instance of the response type. That type is named by
 * the generic argument of the deserializer subclass, so each concrete response pairs with a
 * ListItemDeserializer subclass that names both classes.
 */
package com.normetia.viewranger.network.api.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEmbeddedListResponse<E> {

    /**
     * Package-private so the deserializer can assign it directly.
     */
    List<E> items;

    protected List<E> getList() {
        return items;
    }

    public abstract class ListItemDeserializer<L> implements JsonDeserializer<AbstractEmbeddedListResponse> {

        public abstract Class getItemClass();

        @Override
        public AbstractEmbeddedListResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            System.out.println(json);


            JsonArray jsonArray = new JsonArray();

            // Throws if "_embedded" is missing or is not an object. The key names are ignored: in
            // {"_embedded":{"count":3,"experiments":[...]}} the "experiments" array is taken
            // because it is the first array entry.
            Set<Map.Entry<String, JsonElement>> entrySet = json.getAsJsonObject().get("_embedded").getAsJsonObject().getAsJsonObject().entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                if(entry.getValue().isJsonArray()) {
                    jsonArray = entry.getValue().getAsJsonArray();
                    break;
                }
            }

            // A fresh Gson is used, so adapters registered only on the outer Gson are not applied
            // to the items.
            Gson gson = new Gson();
            List<Object> list = new ArrayList<>();
            // If "_embedded" holds no array, jsonArray is still empty here and the list stays empty.
            for(JsonElement item : jsonArray) {
                Object listItem = gson.fromJson(item, getItemClass());
                list.add(listItem);
                System.out.println(listItem);
            }

            try {
                // Reads the first type argument of this deserializer's generic superclass and
                // creates it through its no-arg constructor; ItemDeserializer extends
                // ListItemDeserializer<ABTestApiEmbeddedModel>, so it yields
                // ABTestApiEmbeddedModel.
                Object model = ((Class)((ParameterizedType)this.getClass().getGenericSuperclass()).getActualTypeArguments()[0]).newInstance();
                // The list is attached only when that type is a list response; otherwise, or when
                // instantiation fails, null is returned.
                if (model instanceof AbstractEmbeddedListResponse) {
                    ((AbstractEmbeddedListResponse)model).items = list;
                    return (AbstractEmbeddedListResponse) model;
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
