/*
 * Copies a ParseObject's id and field values into a HashMap so the copy can travel through Intent
 * extras. Typed getters then read from that map and return defaults for keys that were not copied.
 */
package com.bravivo.Objects;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.HashMap;

//A serializable proxy for a ParseObject;
//nested ParseObjects are proxied recursively
public class ParseProxyObject implements Serializable {

    private HashMap<String, Object> values = new HashMap<>();
    /**
     * Copied from the source object, and null when that object has not been saved yet.
     */
    String objectId;
    private static final long serialVersionUID = 1L;

    public ParseProxyObject(ParseObject object) {
        objectId = object.getObjectId();
        for (String key: object.keySet()) {
            // Only byte arrays, Strings, Integers, Booleans and ParseObject subclasses are copied.
            // Values of any other class, such as dates, files or lists, are skipped, so reading
            // them later gives the getter's default.
            Class classType = object.get(key).getClass();
            if (classType ==  byte[].class || classType == String.class
                    || classType == Integer.class || classType == Boolean.class) {
                values.put(key, object.get(key));
            } else {
                // Walks up the superclass chain so that subclasses such as Post or User count as
                // ParseObjects and are copied recursively.
                Class cur = classType;
                while (cur != null) {
                    if (cur == ParseObject.class) {
                        values.put(key, new ParseProxyObject((ParseObject) object.get(key)));
                        break;
                    }
                    cur = cur.getSuperclass();
                }
            }
        }
    }

    public HashMap<String, Object> getValues() {
        return values;
    }

    public String getObjectId(){
        return objectId;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;

    }

    /**
     * Each getter returns a fixed default when the key was never copied: an empty string, 0,
     * false, an empty array or null.
     */
    public String getString(String key) {
        if (has(key)) {
            return (String) values.get(key);
        } else return "";
    }
    public int getInt(String key) {
        if (has(key)) {
            return (Integer) values.get(key);
        } else return 0;
    }

    public Boolean getBoolean(String key) {
        if (has(key)) {
            return (Boolean) values.get(key);
        } else return false;
    }

    public byte[] getBytes(String key) {
        if (has(key)) {
            return (byte[])values.get(key);
        } else return new byte[0];
    }

    /**
     * Returns whatever nested proxy is stored under the key; the cast fails if the key holds a
     * plain value instead.
     */
    public ParseProxyObject getParseUser(String key) {
        if (has(key)) {
            return (ParseProxyObject) values.get(key);
        } else return null;
    }

    public Boolean has(String key){
        return values.containsKey(key);
    }
}
