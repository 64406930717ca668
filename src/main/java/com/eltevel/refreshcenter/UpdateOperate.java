/*
 * Holds one reported change, a key and an operation type; instances order by opType first and then
 * by key.
 */
package com.eltevel.refreshcenter;

public class UpdateOperate implements Comparable<UpdateOperate> {
    int opType;
    Object key;

    @Override
    public int hashCode() {
        return ("" + key + opType).hashCode();
    }

    @SuppressWarnings("unchecked")
    public int compareTo(UpdateOperate o) {
        int diff = opType - o.opType;
        if (diff != 0) {
            return diff;
        }
        // The key is cast to Comparable, so keys must be mutually comparable and non-null.
        return ((Comparable<Object>) key).compareTo(o.key);
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }
}
