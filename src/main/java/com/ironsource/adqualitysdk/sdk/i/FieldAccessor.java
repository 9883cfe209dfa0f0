/*
 * Wraps one backing object (a reflected Field, a Collection or a Map) together with a target
 * object and a delegate ValueSource, and serves them to callers through getValue or through a
 * name-based invoke. invoke hashes the incoming name, confirms it against a decoded literal and
 * turns it into an action number, then calls the matching getter, setter or presence check.
 * getValue reads the field reflectively from target when a field is set; otherwise it returns the
 * target itself when a collection or map is present. The static counter and index are shared by
 * every instance and rewritten by nearly each method, so their values depend on the order of all
 * earlier calls across instances.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class FieldAccessor<T> extends BaseProxy implements Invocable, ValueSource<T> {
    /**
     * Shared by all instances; each method adds a constant to one of these and keeps the sum
     * modulo 128, and the parity of that sum selects which branch runs.
     */
    private static int counter = 1;
    private static int index;
    /**
     * XORed into every character produced by decryptString.
     */
    private static long seed = 5711224807301951880L;

    /**
     * Only handed back by getDelegate; getValue and setValue never consult it.
     */
    private ValueSource delegate;
    /**
     * Each constructor sets exactly one of collection, field and map, leaving the other two null.
     */
    private Collection collection;
    private Field field;
    private Map map;
    private Object target;

    /**
     * Field-backed form; target is the instance whose field is read and written, or null for a
     * static field.
     */
    FieldAccessor(Field field, Object target, ValueSource delegate) {
        this.field = field;
        this.target = target;
        this.delegate = delegate;
    }

    FieldAccessor(Collection collection, Object target, ValueSource delegate) {
        this.collection = collection;
        this.target = target;
        this.delegate = delegate;
    }

    FieldAccessor(Map map, Object target, ValueSource delegate) {
        this.map = map;
        this.target = target;
        this.delegate = delegate;
    }

    /**
     * Result depends only on whether field is non-null; the counter arithmetic just advances the
     * shared static state.
     */
    private boolean hasField() {
        int i = counter + 83;
        int i1 = i % 128;
        index = i1;
        int i2 = i % 2;
        if (this.field == null) {
            i1 += 123;
            counter = i1 % 128;
            int i3 = i1 % 2;
            return false;
        }
        return true;
    }

    /**
     * Reports whether this accessor was built from a Collection.
     */
    private boolean hasCollection() {
        int i = counter;
        int i1 = i + 35;
        index = i1 % 128;
        int i2 = i1 % 2;
        if (this.collection == null) {
            i += 97;
            index = i % 128;
            if (i % 2 == 0) {
                return false;
            }
            int i3 = 0 / 0;
            return false;
        }
        i += 39;
        index = i % 128;
        int i3 = i % 2;
        return true;
    }

    /**
     * Checks map for null after advancing the shared counters.
     */
    private boolean hasMap() {
        int i = counter + 73;
        int i1 = index = i % 128;
        if (i % 2 == 0) {
            if (this.map != null) {
                return true;
            }
            int i2 = i1 + 1;
            counter = i2 % 128;
            if (i2 % 2 != 0) {
                return false;
            }
            throw null;
        }
        throw null;
    }

    /**
     * With a field, reads it reflectively from target; any exception from Field.get, such as a
     * target of the wrong class or an inaccessible field, becomes null. Without a field, hasMap is
     * evaluated only when hasCollection is false, and a present collection or map makes the target
     * itself the result.
     */
    @Override
    public final T getValue() {
        int i = counter + 51;
        index = i % 128;
        int i1 = i % 2;
        if (i1 == 0) {
            if (hasField()) {
                try {
                    // The cast to T is unchecked under erasure, so a type mismatch surfaces only
                    // where the caller uses the value, not here.
                    return (T) this.field.get(this.target);
                } catch (Exception e) {
                    return null;
                }
            }
            if (!hasCollection()) {
                int i3 = counter + 33;
                index = i3 % 128;
                int i4 = i3 % 2;
                if (!hasMap()) {
                    return null;
                }
            }
            // Returns the target object, not the wrapped collection or map.
            return (T) this.target;
        }
        hasField();
        throw null;
    }

    @Override
    public final Object invoke(String name, List<Object> list, InvokeArgs invokeArgs) {
        int action = -1;
        switch (name.hashCode()) {
            case -2039060844:
                if (name.equals(decryptString("",
                        31957 - (android.os.Process.myPid() >> 22)).intern())) {
                    action = 5;
                }
                break;
            case -1249356250: {
                if (!name.equals(decryptString("",
                        (byte) KeyEvent.getModifierMetaStateMask() + 13710).intern())) {
                    break;
                }
                int i2 = index + 75;
                counter = i2 % 128;
                int i3 = i2 % 2;
                action = 7;
                break;
            }
            case 100472786: {
                float maxVolume = AudioTrack.getMaxVolume();
                if (name.equals(decryptString("",
                        57428 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)).intern())) {
                    int i2 = index + 27;
                    counter = i2 % 128;
                    action = i2 % 2 == 0 ? 127 : 6;
                }
                break;
            }
            case 429960040:
                if (name.equals(decryptString("",
                        (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 18803).intern())) {
                    action = 4;
                    int i2 = index + 37;
                    counter = i2 % 128;
                    int i3 = i2 % 2;
                }
                break;
            case 700591008:
                if (name.equals(decryptString("",
                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 64849).intern())) {
                    action = 8;
                }
                break;
            case 1406685743: {
                if (!name.equals(decryptString("",
                        ImageFormat.getBitsPerPixel(0) + 30270).intern())) {
                    break;
                }
                int i2 = index + 99;
                counter = i2 % 128;
                int i3 = i2 % 2;
                action = 1;
                break;
            }
            case 1953253188:
                // Color.green(0) extracts bits 8 to 15 of 0, which are 0, so the key passed here
                // is exactly 21863.
                if (name.equals(decryptString("", Color.green(0) + 21863).intern())) {
                    action = 3;
                }
                break;
            case 1967798203: {
                if (!name.equals(decryptString("",
                        13840 - ExpandableListView.getPackedPositionChild(0L)).intern())) {
                    break;
                }
                int i2 = index + 83;
                counter = i2 % 128;
                if (i2 % 2 == 0) {
                    action = 1;
                    break;
                }
                action = 0;
                break;
            }
            case 2058833392:
                if (name.equals(decryptString("",
                        (ViewConfiguration.getScrollBarSize() >> 8) + 62533).intern())) {
                    int i2 = counter + 63;
                    index = i2 % 128;
                    int i3 = i2 % 2;
                    action = 2;
                }
                break;
            default:
                break;
        }
        // Presence checks come back as autoboxed Booleans, and the setter branch always answers
        // null.
        switch (action) {
            case 0:
                return getValue();
            case 1:
                // Passes the element at position 0 of list to setValue.
                setValue((T) BaseProxy.argument(list, 0, Object.class));
                return null;
            case 2:
                return hasField();
            case 3:
                return getField();
            case 4:
                return hasCollection();
            case 5:
                return getCollection();
            case 6:
                return hasMap();
            case 7:
                return getMap();
            case 8:
                return getDelegate();
            default:
                return null;
        }
    }

    @Override
    public final Field getField() {
        int i = counter;
        int i1 = i + 19;
        index = i1 % 128;
        int i2 = i1 % 2;
        Field field = this.field;
        int i3 = i + 73;
        index = i3 % 128;
        int i4 = i3 % 2;
        return field;
    }

    /**
     * Writes only for field-backed accessors; any failure from Field.set, such as a final field, a
     * value of the wrong type or a wrong target, is swallowed, so the caller gets no signal.
     * Collection- and map-backed accessors ignore the value.
     */
    private void setValue(T value) {
        if (hasField()) {
            int i = index + 73;
            counter = i % 128;
            int i1 = i % 2;
            try {
                this.field.set(this.target, value);
                return;
            } catch (Exception e) {
            }
        }
        int i = counter + 99;
        index = i % 128;
        int i1 = i % 2;
    }

    /**
     * Returns the delegate given at construction.
     */
    private ValueSource getDelegate() {
        int i = counter + 41;
        index = i % 128;
        ValueSource valueSource;
        if (i % 2 != 0) {
            valueSource = this.delegate;
            int i1 = 84 / 0;
        } else {
            valueSource = this.delegate;
        }
        return valueSource;
    }

    /**
     * Returns the collection given at construction, or null for field- and map-backed accessors.
     */
    private Collection getCollection() {
        int i = index + 17;
        int i1 = i % 128;
        counter = i1;
        Collection result;
        if (i % 2 != 0) {
            result = this.collection;
        } else {
            result = this.collection;
            int i2 = 73 / 0;
        }
        i1 += 55;
        index = i1 % 128;
        if (i1 % 2 != 0) {
            int i2 = 16 / 0;
            return result;
        }
        return result;
    }

    /**
     * Returns the map given at construction, or null for field- and collection-backed accessors.
     */
    private Map getMap() {
        int i = counter;
        int i1 = i + 57;
        index = i1 % 128;
        int i2 = i1 % 2;
        Map result = this.map;
        int i3 = i + 85;
        index = i3 % 128;
        if (i3 % 2 == 0) {
            return result;
        }
        throw null;
    }

    // Decodes an obfuscated string literal with the given key.
    private static String decryptString(String s, int key) {
        char[] chars = s != null ? s.toCharArray() : null;
        synchronized (DecodeState.lock) {
            DecodeState.key = key;
            char[] result = new char[chars.length];
            DecodeState.position = 0;
            while (true) {
                int position = DecodeState.position;
                if (position >= chars.length) {
                    return new String(result);
                }
                result[position] = (char) (chars[position] ^ DecodeState.key * position ^ seed);
                DecodeState.position++;
            }
        }
    }
}
