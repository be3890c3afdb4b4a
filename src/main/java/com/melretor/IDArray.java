/*
 * Holds an ordered list whose elements are IDVariant values or nested IDArray/IDMap containers,
 * with index arguments passed as IDVariant and read through intValue(). Plain Java input goes
 * through IDMap.Wrap on the way in, so arrays and hash maps become nested containers. The "Value"
 * methods store and return variants, while the "Object" methods store raw objects as given. ToJSON
 * walks the nesting recursively together with IDMap.ToJSON, sharing one set of containers that are
 * currently being written.
 */
package com.melretor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class IDArray implements Serializable{
    /**
     * Slots hold IDVariant values, IDArray or IDMap containers, or whatever set_Object stored;
     * EnsureLength fills gaps with empty variants, never null.
     */
    private ArrayList arr = new ArrayList();

    public IDArray(){
    }

    public IDArray(Object[] values){

        for (int i =0; i < values.length; i++){
            arr.add(IDMap.Wrap(values[i]));
        }

    }

    public int Size() {
        return arr.size();
    }

    /**
     * Returns the live backing list, so changes made through it show up in this array.
     */
    public ArrayList GetNative() {
        return arr;
    }

    public void set_Value(IDVariant Index, IDVariant value) {
        // Pads the list first so that writing past the end works: with size 2 and index 4, three
        // empty variants are added and slot 4 is then replaced.
        EnsureLength(Index.intValue() + 1);
        arr.set(Index.intValue(), new IDVariant(value));
    }

    public IDVariant get_Value(IDVariant Index) {
        Object o = arr.get(Index.intValue());

        // Slots holding the shared TRUE/FALSE constants come back as a new variant built from
        // them, not the constant itself; a slot holding a container reads as an empty variant.
        if (o == null)
            return new IDVariant();
        else if (o == IDVariant.TRUE || o == IDVariant.FALSE)
            o = new IDVariant((IDVariant)o);
        else if (o instanceof IDVariant)
            return (IDVariant)o;
        else
            return new IDVariant();
        return (IDVariant)o;
    }

    public IDVariant add_Value(IDVariant value) {

        arr.add(new IDVariant(value));

        // The new element is last, so its index is the size minus one: a list of 3 returns 3.
        return new IDVariant(Size() -1);
    }

    public void Remove(IDVariant Index) {

        arr.remove(Index.intValue());

    }

    public void Clear() {
        arr.clear();
    }

    public void set_Object(IDVariant Index, Object value) {
        EnsureLength(Index.intValue() + 1);
        arr.set( Index.intValue(), value);
    }

    public Object get_Object(IDVariant Index) {
        Object o = arr.get(Index.intValue());

        // an empty variant reads as a null object
        if (o instanceof IDVariant && ((IDVariant)o).Type == 0)
            return null;
        else
            return o;

    }

    public IDVariant add_Object(Object value) {

        arr.add(value);
        return new IDVariant(Size()-1);
    }

    public void set_Boolean(IDVariant Index, boolean value) {

        set_Object(Index, IDMap.Wrap(value));

    }

    public IDVariant add_Boolean(boolean value) {
        return add_Object(IDMap.Wrap(value));
    }

    /**
     * Does nothing when newLength is not greater than the current size, so it never shrinks the
     * list.
     */
    public void EnsureLength(int newLength){

        for (int i = arr.size(); i < newLength; i++){
            arr.add(new IDVariant());
        }
    }

    public void Sort() {
        // Every pair of elements must be comparable; IDArray and IDMap do not implement
        // Comparable, so a list holding one of them fails with ClassCastException once it is
        // compared.
        Collections.sort(arr);
    }

    /**
     * Scans from the front and returns the first matching index, or -1 when nothing matches;
     * container slots are skipped.
     */
    public IDVariant FindValue(IDVariant value, boolean CaseSensitive) {
        int i;

        for (i = 0; i < arr.size(); i++) {

            Object o = arr.get(i);
            if (o != null && o instanceof IDVariant) {
                IDVariant v = (IDVariant)o;

                if (CaseSensitive && v.compareTo(value) == 0) {
                    return new IDVariant(i);
                }
                if (!CaseSensitive && v.CompareToIgnoreCase(value) == 0) {
                    return new IDVariant(i);
                }
            }

        }

        return new IDVariant(-1l);
    }

    public IDVariant FindObject( Object value) {
        int i;

        for (i = 0; i < arr.size(); i++) {

            Object o = arr.get(i);
            // Only slots equal to value match, so searching for null always gives -1.
            if (o != null && o.equals(value)) {
                return new IDVariant(i);
            }
        }

        return new IDVariant(-1l);
    }

    public IDVariant GetDataType(IDVariant Index) {

        return new IDVariant(IDMap.GetDataType( arr.get(Index.intValue())));

    }

    //
    /// JSON generation
    //
    public StringBuilder ToJSON(StringBuilder sb, HashSet<Object> AlreadySeen) throws Exception {
        sb.append("[");

        for (int i = 0 ; i < arr.size(); i++){
            if (i > 0)
                sb.append(",");
            Object obj = arr.get(i);
            if (obj instanceof IDMap) {
                // AlreadySeen holds the containers on the current nesting path; add returning
                // false means this child is already being written further up.
                if (!AlreadySeen.add(obj))
                    throw new Exception("Circular reference for array index "+i);
                ((IDMap)obj).ToJSON(sb, AlreadySeen);
                // Removing it afterwards lets the same container appear in two sibling slots
                // without being reported as circular.
                AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDArray) {
                if (!AlreadySeen.add(obj))
                    throw new Exception("Circular reference for array index "+i);
                ((IDArray)obj).ToJSON(sb, AlreadySeen);
                AlreadySeen.remove(obj);
            }
            else if (obj instanceof IDVariant) {
                ((IDVariant)obj).ToJSON(sb);
            }
            else {
                sb.append("null");
            }
        }
        sb.append("]");

        return sb;
    }

    public void Concatenate(IDArray arr1){
        // Appends arr1's element references, so nested containers are then shared by both arrays.
        arr.addAll(arr1.GetNative());
    }

}
