/*
 * Tests for the IDMap and IDArray collections and for IDVariant conversion and comparison. The map
 * test stores plain values, booleans and objects by key. The array test grows, searches, sorts and
 * joins arrays by index. The JSON test writes nested collections, including shared and
 * self-referencing ones. The variant test checks how Java objects become variants and how variants
 * compare.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class CollectionsTest {
    /**
     * A null string gives an empty variant of Type 0, through the IDVariant(String) constructor.
     */
    static IDVariant v(String s) { return new IDVariant(s); }

    @Test
    void mapStoresValuesAndObjectsByKey() {
        IDMap m = new IDMap();
        m.set_Value(v("name"), v("Ann"));
        m.set_Value(new IDVariant(7), new IDVariant(42));
        m.set_Boolean(v("ok"), true);
        IDArray list = new IDArray(new Object[] { "x" });
        m.set_Object(v("list"), list);

        assertEquals("Ann", m.get_Value(v("name")).stringValue());
        assertEquals(42, m.get_Value(new IDVariant(7)).intValue());
        assertTrue(m.get_Value(v("ok")).booleanValue());
        // Reading a key that holds an object as a plain value is expected to give an empty
        // variant; get_Object returns the object itself.
        assertEquals(0, m.get_Value(v("list")).Type);
        assertSame(list, m.get_Object(v("list")));
        assertEquals(0, m.get_Value(v("missing")).Type);
        assertEquals(4, m.GetKeys().Size());
        assertEquals(5, m.GetDataType(v("name")).intValue());
        assertEquals(11, m.GetDataType(v("ok")).intValue());
        assertEquals(13, m.GetDataType(v("list")).intValue());
        m.Remove(v("name"));
        assertFalse(m.ContainsKey(v("name")));

        // Keys pair with values by position, so key 2, which has no value, reads as empty.
        IDMap e = IDMap.FromEnum(new IDVariant[] { new IDVariant(1), new IDVariant(2) }, new IDVariant[] { v("one") });
        assertEquals("one", e.get_Value(new IDVariant(1)).stringValue());
        assertEquals(0, e.get_Value(new IDVariant(2)).Type);

        HashMap<String, Object> hm = new HashMap<>();
        hm.put("n", 3);
        hm.put("nested", new HashMap<String, Object>());
        IDMap fromHm = new IDMap(hm);
        assertEquals(3, fromHm.get_Value(v("n")).intValue());
        assertTrue(fromHm.get_Object(v("nested")) instanceof IDMap);
    }

    @Test
    void arrayAddsSetsFindsSortsAndConcatenates() {
        IDArray a = new IDArray();
        assertEquals(0, a.add_Value(v("Beta")).intValue());
        a.add_Value(v("alpha"));
        // Setting index 4 on a two-element array is expected to grow it to size 5, leaving indexes
        // 2 and 3 empty.
        a.set_Value(new IDVariant(4), v("Gamma"));
        assertEquals(5, a.Size());
        assertEquals(0, a.get_Value(new IDVariant(2)).Type);
        assertNull(a.get_Object(new IDVariant(3)));
        assertEquals("Gamma", a.get_Value(new IDVariant(4)).stringValue());

        // With true, "beta" is expected to miss "Beta" and return -1; with false it matches index
        // 0.
        assertEquals(-1, a.FindValue(v("beta"), true).intValue());
        assertEquals(0, a.FindValue(v("beta"), false).intValue());
        IDMap obj = new IDMap();
        assertEquals(5, a.add_Object(obj).intValue());
        assertEquals(5, a.FindObject(obj).intValue());
        assertEquals(13, a.GetDataType(new IDVariant(5)).intValue());
        a.Remove(new IDVariant(5));

        // Empty values sort first, then text in character order, where capitals come before
        // lowercase. That gives empty, empty, "Beta", "Gamma", "alpha".
        a.Sort();
        assertEquals(0, a.get_Value(new IDVariant(0)).Type);
        assertEquals("Beta", a.get_Value(new IDVariant(2)).stringValue());
        assertEquals("alpha", a.get_Value(new IDVariant(4)).stringValue());

        IDArray b = new IDArray(new Object[] { 1.5, true, null });
        assertEquals(2, b.GetDataType(new IDVariant(0)).intValue());
        assertEquals(11, b.GetDataType(new IDVariant(1)).intValue());
        assertEquals(0, b.GetDataType(new IDVariant(2)).intValue());
        // The five elements plus b's three make 8, and b's true at index 1 lands at index 6.
        a.Concatenate(b);
        assertEquals(8, a.Size());
        assertTrue(a.get_Value(new IDVariant(6)).booleanValue());
    }

    @Test
    void collectionsWriteJson() throws Exception {
        IDMap inner = new IDMap();
        inner.set_Value(v("k"), v("v"));
        IDArray arr = new IDArray(new Object[] { "q\"uote\nline", 5, 2.5, new BigDecimal("1.25"), false,
                new Date(0), null, new Object[] { 1 }, inner });
        IDMap m = new IDMap();
        m.set_Object(v("a"), arr);
        String json = m.ToJSON(new StringBuilder(), new HashSet<>()).toString();
        // The expected date text comes from stringValue, so it follows the local time zone.
        String date = IDVariant.convertObject(new Date(0)).stringValue();
        assertEquals("{\"a\":[\"q\\\"uote\\nline\",5,2.5,1.25,false,\"" + date + "\",null,[1],{\"k\":\"v\"}]}", json);

        IDArray pair = new IDArray();
        pair.add_Object(inner);
        pair.add_Object(inner);
        IDMap shared = new IDMap();
        shared.set_Object(v("x"), pair);
        shared.set_Object(v("y"), pair);
        // The same array written under two keys is expected to succeed, because only a map that
        // contains itself is rejected.
        assertEquals("{\"x\":[{\"k\":\"v\"},{\"k\":\"v\"}],\"y\":[{\"k\":\"v\"},{\"k\":\"v\"}]}",
                shared.ToJSON(new StringBuilder(), new HashSet<>()).toString());

        IDMap self = new IDMap();
        self.set_Object(v("self"), self);
        Exception e = assertThrows(Exception.class, () -> self.ToJSON(new StringBuilder(), new HashSet<>()));
        assertEquals("Circular reference for map key self", e.getMessage());
    }

    @Test
    void variantConversionsAndWrap() {
        assertEquals(1, IDVariant.convertObject(7).Type);
        assertEquals(3, IDVariant.convertObject(new BigDecimal("2.50")).Type);
        assertEquals(6, IDVariant.convertObject(new java.sql.Timestamp(0)).Type);
        assertEquals("?Object?", IDVariant.convertObject(new Object()).stringValue());
        // Wrap is expected to give an empty variant for an unknown object, where convertObject
        // gives "?Object?".
        assertEquals(0, ((IDVariant) IDMap.Wrap(new Object())).Type);
        assertEquals("?x?", ((IDVariant) IDMap.Wrap("?x?")).stringValue());
        assertSame(IDVariant.TRUE, IDMap.Wrap(Boolean.TRUE));

        // Both values go through toDecimal, and BigDecimal.compareTo ignores scale, so 2 equals
        // 2.0.
        assertEquals(0, new IDVariant(2).compareTo(IDVariant.convertObject(2.0)));
        assertTrue(new IDVariant(10).compareTo(IDVariant.convertObject(new BigDecimal("9.5"))) > 0);
        assertTrue(new IDVariant().compareTo(new IDVariant(-5)) < 0);
        assertEquals(0, v("ABC").CompareToIgnoreCase(v("abc")));
        // The text is trimmed before parsing, so " 12 " gives 12.
        assertEquals(12, v(" 12 ").intValue());
        // "no" is not "true", and parsing it fails to 0, so the result is false.
        assertFalse(v("no").booleanValue());
        assertEquals(0, new IDVariant((String) null).Type);
    }
}
