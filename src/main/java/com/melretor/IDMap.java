/*
 * Stores values under keys taken from each IDVariant's Value field, so two variant keys with equal
 * Value address the same entry. Wrap converts plain Java input into the library's types: object
 * arrays into IDArray, hash maps into IDMap, booleans into the shared TRUE/FALSE constants and
 * other values into variants; IDArray calls it for its elements too. The "Value" accessors return
 * variants and turn a missing key or a non-variant entry into an empty variant, while get_Object
 * returns the stored object as is. ToJSON and IDArray.ToJSON recurse into each other with a shared
 * set of containers to detect cycles.
 */
package com.melretor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class IDMap implements Serializable {
    private HashMap tbl = new HashMap();

    public IDMap() {
        super();
    }

    // Copies the values of the hashtable, wrapping each one.
    public IDMap(HashMap hm) {
        super();
        // The HashMap is read here but not kept; nested arrays and maps are converted recursively
        // through Wrap.
        for (Object k : hm.keySet()) tbl.put(k, Wrap(hm.get(k)));
    }

    public int Size() {
        return tbl.size();
    }


    public boolean ContainsKey(IDVariant Key) {
        return tbl.containsKey(Key.Value);
    }

    public static IDMap FromEnum(IDVariant[] values, IDVariant[] strings) {
        IDMap m = new IDMap();

        for (int i = 0; i < values.length; i++) {

            // Values act as keys and strings as their texts; a shorter strings array leaves the
            // remaining keys with empty variants, and a repeated value overwrites the earlier
            // entry.
            m.set_Value(values[i], i < strings.length ? strings[i] : new IDVariant());

        }


        return m;
    }

    public HashMap GetNative() {
        return tbl;
    }

    public IDArray GetKeys() {

        IDArray arr = new IDArray();
        Iterator i = tbl.keySet().iterator();
        while (i.hasNext()) {
            // Keys come out in HashMap iteration order, which is unspecified.
            arr.add_Value(IDVariant.convertObject(i.next()));
        }


        return arr;

    }

    public void set_Value(IDVariant Key, IDVariant value) {

        tbl.put(Key.Value, new IDVariant(value));

    }

    public IDVariant get_Value(IDVariant Key) {

        Object v  = tbl.get(Key.Value);

        // A missing key yields a new empty variant rather than null.
        if (v == null)
            v = new IDVariant();
        // The shared boolean constants are never handed out; the caller gets a new variant built
        // from them.
        if (v == IDVariant.TRUE || v == IDVariant.FALSE)
            v = new IDVariant((IDVariant)v);
        if (v instanceof IDVariant)
            return (IDVariant)v;
        else  // the key holds an object, not a value
            return new IDVariant();

    }

    public void Remove(IDVariant Key) {
        tbl.remove(Key.Value);
    }

    public void Clear() {
        tbl.clear();
    }

    public void set_Object(IDVariant Key, Object value) {

        tbl.put(Key.Value, value);
    }

    public Object get_Object(IDVariant Key) {

        // Unlike IDArray.get_Object, a missing key gives null here and a stored empty variant is
        // returned as it is.
        return tbl.get(Key.Value);

    }

    public void set_Boolean(IDVariant Key, boolean value) {
        set_Object(Key, Wrap(value));
    }

    public static Object Wrap(Object obj) {

        if (obj instanceof IDArray || obj instanceof IDMap || obj instanceof IDVariant) {
            // these are fine
        } else if (obj instanceof Object[]) {
            obj = new IDArray((Object[]) obj);
        } else if (obj instanceof HashMap) {
            obj = new IDMap((HashMap) obj);

        } else if (obj instanceof Boolean) {
            // Booleans map to the shared constants, which get_Value and GetDataType recognise by
            // identity.
            obj = ((Boolean) obj).booleanValue() ? IDVariant.TRUE : IDVariant.FALSE;
        } else {
            IDVariant v = IDVariant.convertObject(obj);
            // A non-String value whose converted form is a type 5 variant with text starting and
            // ending in "?" is stored as an empty variant instead.
            if (!(obj instanceof String) && v.Type == 5 && v.stringValue().startsWith("?") && v.stringValue().endsWith("?"))
                v = new IDVariant();
            obj = v;
        }
        return obj;
    }

    public static int GetDataType(Object v) {
        // Anything that is not an IDVariant, including a missing entry, gives 13; the shared
        // boolean constants give 11; other variants map their Type through the switch, with 0 for
        // unlisted types.
        if (!(v instanceof IDVariant))
            return 13;
        else if (v == IDVariant.TRUE || v == IDVariant.FALSE)
            return 11;
        else {

            switch (((IDVariant) v).Type) {

                case 1:
                    return 1;

                case 2:
                    return 2;

                case 3:
                    return 8;

                case 4:
                    return 3;

                case 5:
                    return 5;

                case 6:
                    return 10;
                default :
                    return 0;

            }


        }

    }

    public IDVariant GetDataType(IDVariant Key) {

        return new IDVariant(GetDataType(tbl.get(Key.Value)));

    }

    //
    /// JSON generation
    //
    public StringBuilder ToJSON(StringBuilder sb, HashSet<Object> AlreadySeen) throws Exception {
        sb.append("{");
        boolean first = true;
        for (Object key : tbl.keySet()){
            if (!first)
                sb.append(",");
            first = false;
            // Keys are written through their toString() text, escaped by XMLDoc.SafeJSON, in
            // HashMap iteration order.
            sb.append("\"").append(XMLDoc.SafeJSON(key.toString())).append("\":");

            Object obj = tbl.get(key);
            if (obj instanceof IDMap){
                // A key whose container is already on the current nesting path stops the whole
                // write with an exception; removing it afterwards allows shared, non-circular
                // containers.
                if (!AlreadySeen.add(obj))
                    throw new Exception("Circular reference for map key "+key);
                ((IDMap)obj).ToJSON(sb,AlreadySeen);
                AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDArray){
                if (!AlreadySeen.add(obj))
                    throw new Exception("Circular reference for map key "+key);
                ((IDArray)obj).ToJSON(sb,AlreadySeen);
                AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDVariant){
                ((IDVariant)obj).ToJSON(sb);
            }
            else {
                sb.append("null");
            }
        }
        sb.append("}");

        return sb;
    }


}
