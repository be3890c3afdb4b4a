package com.melretor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * IDVariant - A value of any of the application's kinds: empty, number, boolean, string or
 * date-time. Type tells the kind: 0 empty, 1 integer, 2 floating point, 3 decimal, 4 boolean,
 * 5 string, 6 date-time; Value holds the Java value (Long, Double, BigDecimal, Boolean, String,
 * java.util.Date), or null when empty.
 */
public class IDVariant implements Serializable, Comparable<IDVariant> {
    public static final IDVariant TRUE = new IDVariant(true);
    public static final IDVariant FALSE = new IDVariant(false);

    public int Type;
    public Object Value;

    public IDVariant() {
    }

    public IDVariant(IDVariant v) {
        if (v != null) {
            Type = v.Type;
            Value = v.Value;
        }
    }

    public IDVariant(int v) {
        this(1, (long) v);
    }

    public IDVariant(long v) {
        this(1, v);
    }

    public IDVariant(boolean v) {
        this(4, v);
    }

    /**
     * A null string gives an empty variant.
     */
    public IDVariant(String v) {
        this(v == null ? 0 : 5, v);
    }

    private IDVariant(int type, Object value) {
        Type = type;
        Value = value;
    }

    /**
     * Converts a Java object, as JDBC or a HashMap gives it, to a variant. An object of no known
     * kind becomes the string ?ClassName?.
     */
    public static IDVariant convertObject(Object o) {
        if (o == null)
            return new IDVariant();
        if (o instanceof String)
            return new IDVariant((String) o);
        if (o instanceof BigDecimal)
            return new IDVariant(3, o);
        if (o instanceof Double || o instanceof Float)
            return new IDVariant(2, ((Number) o).doubleValue());
        if (o instanceof BigInteger)
            return new IDVariant(3, new BigDecimal((BigInteger) o));
        if (o instanceof Number)
            return new IDVariant(((Number) o).longValue());
        if (o instanceof Boolean)
            return new IDVariant(((Boolean) o).booleanValue());
        if (o instanceof Date)
            return new IDVariant(6, new Date(((Date) o).getTime()));
        return new IDVariant("?" + o.getClass().getSimpleName() + "?");
    }

    public int intValue() {
        if (Value instanceof Number)
            return ((Number) Value).intValue();
        if (Value instanceof Boolean)
            return ((Boolean) Value) ? 1 : 0;
        try {
            return Value instanceof String ? new BigDecimal(((String) Value).trim()).intValue() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean booleanValue() {
        if (Value instanceof Boolean)
            return (Boolean) Value;
        if (Value instanceof String)
            return "true".equalsIgnoreCase(((String) Value).trim()) || intValue() != 0;
        return intValue() != 0;
    }

    /**
     * An empty variant gives "", a date its ISO text.
     */
    public String stringValue() {
        if (Value == null)
            return "";
        if (Value instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) Value);
        if (Value instanceof BigDecimal)
            return ((BigDecimal) Value).toPlainString();
        return Value.toString();
    }

    /**
     * Empty sorts first; numbers and booleans compare by value, dates by time, the rest as text.
     */
    @Override
    public int compareTo(IDVariant o) {
        if (Type == 0 || o.Type == 0)
            return Integer.compare(Type == 0 ? 0 : 1, o.Type == 0 ? 0 : 1);
        if (Type <= 4 && o.Type <= 4)
            return toDecimal().compareTo(o.toDecimal());
        if (Type == 6 && o.Type == 6)
            return ((Date) Value).compareTo((Date) o.Value);
        return stringValue().compareTo(o.stringValue());
    }

    public int CompareToIgnoreCase(IDVariant o) {
        if (Type == 5 && o.Type == 5)
            return stringValue().compareToIgnoreCase(o.stringValue());
        return compareTo(o);
    }

    private BigDecimal toDecimal() {
        if (Value instanceof BigDecimal)
            return (BigDecimal) Value;
        if (Value instanceof Double)
            return BigDecimal.valueOf((Double) Value);
        if (Value instanceof Boolean)
            return ((Boolean) Value) ? BigDecimal.ONE : BigDecimal.ZERO;
        return BigDecimal.valueOf(((Number) Value).longValue());
    }

    /**
     * Appends the value as a JSON literal: null, a number, true/false or a quoted string.
     */
    public StringBuilder ToJSON(StringBuilder sb) {
        switch (Type) {
            case 0:
                return sb.append("null");
            case 1:
            case 2:
            case 3:
            case 4:
                return sb.append(stringValue());
            default:
                return sb.append("\"").append(XMLDoc.SafeJSON(stringValue())).append("\"");
        }
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
