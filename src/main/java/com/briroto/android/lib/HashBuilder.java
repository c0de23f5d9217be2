/*
 * Builds a hash code one value at a time, in the form hash = hash * 37 + value, starting from 17.
 * Each add method turns its value into an int and passes it to combine, so the order of calls
 * changes the result. Overflow wraps around under Java int arithmetic. For example, combine(5) on
 * a new builder gives 17 * 37 + 5 = 634.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

class HashBuilder
	implements GCommon
{
	//---------------------------------------------------------------------------------
	// Public Methods
    //---------------------------------------------------------------------------------

	public void combine(int hashcode) {
        // Combine the two Hash codes using a simple algorithm
        m_hash = (m_hash * m_multiplier) + hashcode;
    }

    public void addLong(long value) {
		// XOR folds the high 32 bits into the low ones, and the int cast keeps the low 32, so both
		// halves affect the result.
		combine((int)(value ^ (value >> 32)));
	}

    public void addString(String value) {
		// value must be non-null, because hashCode() on null throws NullPointerException.
		combine(value.hashCode());
	}

    public int getHash() {
		return m_hash;
	}

    public void addDouble(double value) {
        // The double's bit pattern goes through the long path, so it is folded the same way as a
        // long.
        addLong(Helpers.doubleToLongBits(value));
    }

    public void addFloat(float value) {
        combine(Helpers.floatToIntBits(value));
    }

	//---------------------------------------------------------------------------------
    // Constructor(s)
    //---------------------------------------------------------------------------------

    public HashBuilder() {
        m_multiplier = 37;
        m_hash = 17;
    }

    //---------------------------------------------------------------------------------
    // Private Members
    //---------------------------------------------------------------------------------

    private int m_multiplier;
    private int m_hash;
}
