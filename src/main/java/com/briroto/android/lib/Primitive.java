package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

// Kinds: 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string, 64 null
public class Primitive implements GPrimitive
{
    //  Public constructors
    public Primitive(boolean value)
    {
        // Kind 16 (bool). The long and double values stay 0.
        _kind = 16;
        _boolValue = value;
    }
    public Primitive(long value)
    {
        // The value is also stored as a double, so getDouble() works on a long. Large longs can
        // lose precision.
        _kind = 8;
        _longValue = value;
        _doubleValue = (double)value;
    }
    public Primitive(double value)
    {
        _kind = 4;
        _doubleValue = value;
        // The value is also stored as a truncated long, e.g. 2.9 gives getLong() == 2.
        _longValue = (long)value;
    }
    public Primitive(String value)
    {
        _kind = 32;
        _stringValue = value;
    }
    public Primitive()
    {
        _kind = 64;
        // Kind 64 (null). getDouble() returns NaN.
        _doubleValue = Double.NaN;
    }

    // Creates an empty value of the given kind
    public Primitive(int kind)
    {
        // Kinds other than 1 and 2 get no container, so keyed and indexed puts on them do nothing.
        _kind = kind;
        _array = (1 == kind) ? new GVector<GPrimitive>() : null;
        _table = (2 == kind) ? new GHashtable<String, GPrimitive>() : null;
    }

    //  Helper routines
    private static boolean matches(GPrimitive test, GPrimitive ruler)
    {
        // Checks whether test fits the shape of ruler. Arrays always fit. For objects, only keys
        // present in both are compared, so extra or missing keys are allowed.
        boolean result = true;

        switch (test.type())
        {
            case 1: // array
                // Arrays always match
                break;
            case 2: // object
                result = false;
                // An object only fits another object. Each shared key must then fit recursively.
                if (ruler.type() == 2)
                {
                    result = true;
                    for (Enumeration<String> keys = ruler.getKeys(); keys.hasMoreElements();)
                    {
                        String key = keys.nextElement();
                        GPrimitive rule = ruler.get(key);
                        GPrimitive value = test.get(key);
                        if (null != value)
                        {
                            result = result && matches(value, rule);
                        }
                    }
                }
                break;
            default:
                // Plain values match when the types are the same
                result = (ruler.type() == test.type());
                break;
        }
        
        return result;
    }

    //  Public methods
    @Override
    public GPrimitive get(String key)
    {
        return (null != _table) ? _table.get(key) : null;
    }
    @Override
    public boolean getBool()
    {
        return _boolValue;
    }
    @Override
    public double getDouble()
    {
        return _doubleValue;
    }
    @Override
    public Enumeration<String> getKeys()
    {
        return (null != _table) ? _table.keys() : null;
    }
    @Override
    public long getLong()
    {
        return _longValue;
    }
    @Override
    public String getString()
    {
        return _stringValue;
    }
    @Override
    public boolean hasKey(String key)
    {
        return (null != _table) ? _table.containsKey(key) : false;
    }
    @Override
    public int hashCode()
    {
        // Generate the hash code lazily (only as needed) and cache it to avoid excessive computation
        if (null == _hasher)
        {
            // Create the hasher
            _hasher = new HashBuilder();
            switch (_kind)
            {
                case 1: // array
                {
                    // Use the numerical hash of each of the contained items
                    int count = _array.size();
                    for (int index = 0; index < count; ++index)
                    {
                        GPrimitive value = _array.elementAt(index);
                        _hasher.combine(value.hashCode());
                    }
                    break;
                }
                case 16: // bool
                {
                    // Just use a numerical value to signify true/false
                    _hasher.combine(_boolValue ? 0 : 1);
                    break;
                }
                case 4: // double
                {
                    // Use the numerical hash of the value
                    _hasher.addDouble(_doubleValue);
                    break;
                }
                case 8: // long
                {
                    // Use the numerical hash of the value
                    _hasher.addLong(_longValue);
                    break;
                }
                case 64: // null
                {
                    // Use a simple constant value
                    _hasher.combine(0);
                    break;
                }
                case 2: // object
                {
                    // Call the hashCode method on all values recursively (note keys are ignored/don't matter)
                    Enumeration<String> en = _table.keys();
                    while (en.hasMoreElements())
                    {
                        GPrimitive value = _table.get(en.nextElement());
                        _hasher.combine(value.hashCode());
                    }
                    break;
                }
                case 32: // string
                {
                    // Use the numerical hash of the value
                    _hasher.addString(_stringValue);
                    break;
                }
                // Unknown kinds add nothing, which leaves the hasher at its initial value.
                default:
                {
                    break;
                }
            }
        }

        // Return the current hash value
        return _hasher.getHash();
    }
    @Override
    public void insert(int index, GPrimitive value)
    {
        // Inserting at index == size() appends. Larger indexes are ignored.
        if ((null != _array) && (_array.size() >= index))
        {
            _array.insertElementAt(value, index);
        }
    }
    @Override
    public boolean isEqual(GCommon that)
    {
        // Convert to call and check both the type and kind (basic/invariant checks)
        Primitive cast =(Primitive)that;
        if (null == cast)
        {
            return false;
        }
        if (_kind != cast._kind)
        {
            return false;
        }

        // By default we will consider the item unequal
        boolean result = false;

        // Perform a deeper analysis depending on the type of structure we are working on
        switch (_kind)
        {
            case 1: // array
            {
                // First check the number of items match as otherwise we know they aren't equal
                int count1 = _array.size();
                int count2 = cast._array.size();
                if (count1 != count2)
                {
                    return false;
                }

                // We know the number of items in the arrays is the same, make sure the contents are as well
                result = true;
                for (int index = 0; index < count1; ++index)
                {
                    GPrimitive unknown1 = _array.elementAt(index);
                    GPrimitive unknown2 = cast._array.elementAt(index);
                    if (!unknown1.isEqual(unknown2))
                    {
                        return false;
                    }
                }
                break;
            }
            case 16: // bool
            {
                result = (_boolValue == cast._boolValue);
                break;
            }
            case 4: // double
            {
                // Uses ==, so NaN never equals itself, and 0.0 equals -0.0.
                result = (_doubleValue == cast._doubleValue);
                break;
            }
            case 8: // long
            {
                result = (_longValue == cast._longValue);
                break;
            }
            case 64: // null
            {
                // The two are the same because the kind is the same
                result = true;
                break;
            }
            case 2: // object
            {
                // First check the number of keys match as otherwise we know they aren't equal
                int count1 = _table.size();
                int count2 = cast._table.size();
                if (count1 != count2)
                {
                    return false;
                }

                // We know the number of keys in the table is the same, make sure the values are as well
                result = true;
                for (Enumeration<String> en = _table.keys(); en.hasMoreElements();)
                {
                    String key = en.nextElement();
                    GPrimitive unknown1 = _table.get(key);
                    GPrimitive unknown2 = cast._table.get(key);
                    // Equal sizes plus every key found with an equal value means the two key sets
                    // are the same.
                    if ((null == unknown2) || !unknown1.isEqual(unknown2))
                    {
                        return false;
                    }
                }
                break;
            }
            case 32: // string
            {
                result = Helpers.safeEquals(_stringValue, cast._stringValue);
                break;
            }
            default:
            {
                // Any other kind is equal when the kind is the same
                result = true;
                break;
            }
        }
        return result;
    }
    @Override
    public boolean merge(GPrimitive update, boolean override)
    {
        // if the primitives cannot be matched, fail
        if (!override && !matches(Helpers.wrapThis(this), update)) {
            return false;
        }

        // prefer update over primitive
        if (1 == _kind) {
            // scenario 1: Arrays are treated as a collection of disconnected primitives. In
            // this case every node of the update is appended to the node's primitive array

            if (1 == update.type()) {
                for (Enumeration<GPrimitive> elements = update.getArray().elements(); elements.hasMoreElements();) {
                    GPrimitive element = elements.nextElement();
                    put(element.clone());
                }
            } else {
                put(update);
            }

            return true;
        }

        // if updates must match primitives and they are not the same type, fail
        if (!override && (_kind != update.type())) {
            return false;
        }

        switch (update.type()) {
            case 1: // array
                {
                    // scenario 2: Entire array overrides the old array.
                    setArray();
                    for (Enumeration<GPrimitive> elements = update.getArray().elements(); elements.hasMoreElements();) {
                        GPrimitive element = elements.nextElement();
                        put(element.clone());
                    }
                    break;
                }
            case 2: // object
                {

                    // This is needed in case a null object value is sent in an update.
                    if (2 != _kind) {
                        setObject();
                    }
                    // scenario 3: Update each property, appending old properties and adding new ones.
                    for (Enumeration<String> keys = update.getKeys(); keys.hasMoreElements();) {
                        String key = keys.nextElement();
                        GPrimitive updateObj = update.get(key);
                        GPrimitive primObj = get(key);
                        if (null != primObj) {
                            // We exists in both the primitive and update.
                            primObj.merge(updateObj, override);
                        } else {
                            // New keys get a clone, so later edits to the update do not reach into
                            // this value.
                            put(key, updateObj.clone());
                        }
                    }
                    break;
                }
            case 16: // bool
                {
                    // scenario 4: Boolean maps to boolean.
                    set(update.getBool());
                    break;
                }
            case 32: // string
                {
                    // scenario 5: String maps to string.
                    set(update.getString());
                    break;
                }
            case 4: // double
                {
                    // scenario 6: Number maps to double.
                    set(update.getDouble());
                    break;
                }
            case 8: // long
                {
                    // scenario 6: Number maps to long.
                    set(update.getLong());
                    break;
                }
            case 64: // null
                {
                    // scenario 7: Null clears the values
                    setNull();
                    break;
                }
        }

        return true;
    }
    @Override
    public void put(String key, GPrimitive newValue)
    {
        if (null != _table)
        {
            _table.put(key, newValue);
        }
    }
    @Override
    public void putNull(String key)
    {
        if (null != _table)
        {
            _table.put(key, new Primitive());
        }
    }
    @Override
    public void remove(String key)
    {
        if (null != _table)
        {
            _table.remove(key);
        }
    }
    @Override
    public void set(double value)
    {
        // Each setter clears the string and containers so that stale data from the old kind does
        // not remain. The cached hash is not reset.
        _kind = 4;
        _doubleValue = value;
        _stringValue = null;
        _array = null;
        _table = null;
    }
    @Override
    public void set(long value)
    {
        _kind = 8;
        _longValue = value;
        _stringValue = null;
        _array = null;
        _table = null;
    }
    @Override
    public void set(boolean value)
    {
        _kind = 16;
        _boolValue = value;
        _stringValue = null;
        _array = null;
        _table = null;
    }
    @Override
    public void set(String value)
    {
        _kind = 32;
        _stringValue = value;
        _array = null;
        _table = null;
    }
    @Override
    public void setArray()
    {
        _kind = 1;
        _stringValue = null;
        _array = new GVector<GPrimitive>();
        _table = null;
    }
    @Override
    public void setNull()
    {
        _kind = 64;
        _stringValue = null;
        _array = null;
        _table = null;
    }
    @Override
    public void setObject()
    {
        _kind = 2;
        _stringValue = null;
        _array = null;
        _table = new GHashtable<String, GPrimitive>();
    }
    @Override
    public int size()
    {
        // Scalars and null report size 0.
        return (null != _array) ? _array.size() : ((null != _table) ? _table.size() : 0);
    }
    @Override
    public GPrimitive clone()
    {
        // Create the new primitive and copy the plain values over as well
        Primitive copy = new Primitive(_kind);
        copy._longValue = _longValue;
        copy._boolValue = _boolValue;
        copy._doubleValue = _doubleValue;
        copy._stringValue = _stringValue;
        
        // Create a clone of the contained structure as well
        switch (_kind)
        {
            case 1: // array
            {
                int count = _array.size();
                for (int index = 0; index < count; ++index)
                {
                    GPrimitive value = _array.elementAt(index);
                    copy._array.addElement(value.clone());
                }
                break;
            }
            case 2: // object
            {
                for (Enumeration<String> en = _table.keys(); en.hasMoreElements();)
                {
                    String key = en.nextElement();
                    GPrimitive value = _table.get(key);
                    copy._table.put(key, value.clone());
                }
                break;
            }
            default:
            {
                break;
            }
        }
        return copy;
    }

    //  Keyed accessors.
    @Override
    public boolean getBool(String key)
    {
        GPrimitive item = (null != _table) ? ((GPrimitive)_table.get(key)) : null;
        return (null != item) ? item.getBool() : false;
    }
    @Override
    public double getDouble(String key)
    {
        GPrimitive item = (null != _table) ? ((GPrimitive)_table.get(key)) : null;
        return (null != item) ? item.getDouble() : 0.0;
    }
    @Override
    public long getLong(String key)
    {
        GPrimitive item = (null != _table) ? ((GPrimitive)_table.get(key)) : null;
        return (null != item) ? item.getLong() : 0;
    }
    @Override
    public String getString(String key)
    {
        GPrimitive item = (null != _table) ? ((GPrimitive)_table.get(key)) : null;
        return (null != item) ? item.getString() : null;
    }

    //  Indexed accessors.
    @Override
    public GPrimitive get(int index)
    {
        // Out-of-range or negative-free lookups return null or a default instead of throwing.
        // Negative indexes are not checked.
        return ((null != _array) && (_array.size() > index)) ? _array.elementAt(index) : null;
    }
    @Override
    public boolean getBool(int index)
    {
        return ((null != _array) && (_array.size() > index)) ? _array.elementAt(index).getBool() : false;
    }
    @Override
    public double getDouble(int index)
    {
        return ((null != _array) && (_array.size() > index)) ? _array.elementAt(index).getDouble() : 0.0;
    }
    @Override
    public long getLong(int index)
    {
        return ((null != _array) && (_array.size() > index)) ? _array.elementAt(index).getLong() : 0;
    }
    @Override
    public String getString(int index)
    {
        return ((null != _array) && (_array.size() > index)) ? _array.elementAt(index).getString() : null;
    }

    //  Keyed setters.
    @Override
    public void put(String key, boolean newValue)
    {
        if (null != _table)
        {
            GPrimitive primitive = new Primitive(newValue);
            _table.put(key, primitive);
        }
    }
    @Override
    public void put(String key, long newValue)
    {
        if (null != _table)
        {
            GPrimitive primitive = new Primitive(newValue);
            _table.put(key, primitive);
        }
    }
    @Override
    public void put(String key, double newValue)
    {
        if (null != _table)
        {
            GPrimitive primitive = new Primitive(newValue);
            _table.put(key, primitive);
        }
    }
    @Override
    public void put(String key, String newValue)
    {
        if (null != _table)
        {
            GPrimitive primitive = new Primitive(newValue);
            _table.put(key, primitive);
        }
    }

    //  Array appenders.
    @Override
    public void put(boolean value)
    {
        if (null != _array)
        {
            GPrimitive primitive = new Primitive(value);
            _array.addElement(primitive);
        }
    }
    @Override
    public void put(long value)
    {
        if (null != _array)
        {
            GPrimitive primitive = new Primitive(value);
            _array.addElement(primitive);
        }
    }
    @Override
    public void put(double value)
    {
        if (null != _array)
        {
            GPrimitive primitive = new Primitive(value);
            _array.addElement(primitive);
        }
    }
    @Override
    public void put(String value)
    {
        if (null != _array)
        {
            GPrimitive primitive = new Primitive(value);
            _array.addElement(primitive);
        }
    }
    @Override
    public void put(GPrimitive value)
    {
        if (null != _array)
        {
            _array.addElement(value);
        }
    }

    //  Indexed setters.
    @Override
    public void put(int index, boolean newValue)
    {
        // Indexed setters only replace existing elements. They never grow the array.
        if ((null != _array) && (_array.size() > index))
        {
            GPrimitive primitive = new Primitive(newValue);
            _array.setElementAt(primitive, index);
        }
    }
    @Override
    public void put(int index, long newValue)
    {
        if ((null != _array) && (_array.size() > index))
        {
            GPrimitive primitive = new Primitive(newValue);
            _array.setElementAt(primitive, index);
        }
    }
    @Override
    public void put(int index, double newValue)
    {
        if ((null != _array) && (_array.size() > index))
        {
            GPrimitive primitive = new Primitive(newValue);
            _array.setElementAt(primitive, index);
        }
    }
    @Override
    public void put(int index, String newValue)
    {
        if ((null != _array) && (_array.size() > index))
        {
            GPrimitive primitive = new Primitive(newValue);
            _array.setElementAt(primitive, index);
        }
    }
    @Override
    public void put(int index, GPrimitive newValue)
    {
        if ((null != _array) && (_array.size() > index))
        {
            _array.setElementAt(newValue, index);
        }
    }

    @Override
    public void putNull(int index)
    {
        if ((null != _array) && (_array.size() > index))
        {
            GPrimitive primitive = new Primitive();
            _array.setElementAt(primitive, index);
        }
    }

    //  Array removal.
    @Override
    public void remove(int index)
    {
        if (null != _array)
        {
            // Unlike the other index operations, this does not check bounds, so a bad index
            // throws.
            _array.removeElementAt(index);
        }
    }
    @Override
    public void remove(GPrimitive value)
    {
        if (null != _array)
        {
            // Removes the first element that is equal by equals(), which here means isEqual().
            _array.removeElement(value);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Arguments of another type are not equal, and null reaches isEqual as null and returns
        // false.
        return ((null == obj) || (obj instanceof Primitive)) && isEqual((GCommon)obj);
    }

    //  Type queries.
    @Override
    public GArray<GPrimitive> getArray()
    {
        return _array;
    }
    @Override
    public boolean isArray()
    {
        return (1 == _kind);
    }
    @Override
    public boolean isBool()
    {
        return (16 == _kind);
    }
    @Override
    public boolean isDouble()
    {
        return (4 == _kind);
    }
    @Override
    public boolean isLong()
    {
        return (8 == _kind);
    }
    @Override
    public boolean isNull()
    {
        return (64 == _kind);
    }
    @Override
    public boolean isObject()
    {
        return (2 == _kind);
    }
    @Override
    public boolean isString()
    {
        return (32 == _kind);
    }
    @Override
    public int type()
    {
        return _kind;
    }

    //  Private data
    private int _kind;
    private double _doubleValue;
    private long _longValue;
    private boolean _boolValue;
    private String _stringValue;
    private GVector<GPrimitive> _array;
    private GHashtable<String, GPrimitive> _table;
    private HashBuilder _hasher;
}
