package com.alvero.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class JsonMaps {
  private JsonMaps() {}

  /** Reads a JSON object as a map, with the adapters of the given Gson. */
  @NotNull
  public static <K, V> Map<K, V> readMap(@NotNull Gson gson, @NotNull JsonElement json,
                                         @NotNull Class<K> keyClass, @NotNull Class<V> valueClass) {
    // getParameterized returns a raw TypeToken, so the cast is unchecked; keyClass and valueClass
    // set the real types.
    @SuppressWarnings("unchecked")
    TypeToken<Map<K, V>> type = (TypeToken<Map<K, V>>)TypeToken.getParameterized(Map.class, keyClass, valueClass);
    // Keys come from JSON property names, so keyClass must be a type Gson can read from a string.
    return gson.fromJson(json, type);
  }
}
