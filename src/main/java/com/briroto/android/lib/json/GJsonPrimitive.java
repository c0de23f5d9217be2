package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

/**
 * The GJsonPrimitive class marshalls "primitive" types in JSON streams.
 * It handles type conversions and conversion validation.
 */
public class GJsonPrimitive implements GCommon
{
	public char[]  _buffer;
	public int     _start;
	public int     _end;
	public int     _type;
	public boolean _processed;
	public boolean _success;
	public boolean _bool;

	private long longValue;
	private double doubleValue;
	private String stringValue;


	public GJsonPrimitive()
	{
		// Set defaults
		_start = 0;
		_end = 0;
		_type = -1;
		_processed = false;
		_success = true;
		_bool = false;
		longValue = 0L;
		doubleValue = 0.0;
		stringValue = null;
	}

	/**
	 * Returns the value of the token as a double (NaN for non-numeric tokens).
	 * @return the value of the token as a double
	 */
	public double getDouble()
	{
		// The cached result covers getDouble, getLong and getString alike, so after one getter
		// runs the others return whatever that first conversion stored.
		if (_processed)
		{
			return doubleValue;
		}

		switch (_type)
		{
			case 2: // integer
				_processed = true;
				_success = readLongToken();
				break;
			case 3: // float
				_processed = true;
				_success = readDoubleToken();
				break;
			default:
				_processed = true;
				_success = true;
				doubleValue = Double.NaN;
				longValue = 0;
				break;
		}

		return doubleValue;
	}

	/**
	 * Returns the value of the token as a long.
	 * @return the value of the token as a long
	 */
	public long getLong()
	{
		if (_processed)
		{
			return longValue;
		}

		switch (_type)
		{
			case 2: // integer
				_processed = true;
				_success = readLongToken();
				break;
			case 3: // float
				_processed = true;
				_success = readDoubleToken();
				break;
			case 4: // string
				_processed = true;
				_success = readLongFromBuffer();
				break;
			default:
				_processed = true;
				_success = true;
				longValue = 0;
				doubleValue = Double.NaN;
				break;
		}

		return longValue;
	}

	/**
	 * Returns the string value of a string token, or null for other token types
	 * or invalid escape sequences.
	 * Unescaping is done in-place, so the underlying buffer may be overwritten.
	 * @param asciiOnly - if true the string is returned without unescaping
	 * @return string value of the token
	 */
	public String getString(boolean asciiOnly)
	{
		if (4 != _type)
		{
			return null;
		}
		if (_processed)
		{
			return stringValue;
		}
		_processed = true;
		_success = true;

		// strip quotes
		int buffStart = _start + 1;
		int buffEnd   = _end - 1;

		if (asciiOnly)
		{
			// perform in-place sub-string
			_buffer[buffEnd] = '\0';
		}
		else
		{
			// perform in-place unescaping
			stringValue = null;
			int src = buffStart;
			int dst = buffStart;
			while (src != buffEnd)
			{
				char ch = _buffer[src++];
				if (ch == '\\')
				{
					// check for remaining escape sequence data
					if (src == buffEnd)
					{
						_success = false;
						return null;
					}
					char c = _buffer[src++];
					switch(c)
					{
					case '"':  ch = '"';  break;
					case '\\': ch = '\\'; break;
					case '/':  ch = '/';  break;
					case 'b':  ch = '\b'; break;
					case 'f':  ch = '\f'; break;
					case 'n':  ch = '\n'; break;
					case 'r':  ch = '\r'; break;
					case 't':  ch = '\t'; break;
					case 'u':
						{
							int unicode = readHexEscape(src, buffEnd);
							// Advances past the four digits before the -1 check, which is harmless
							// because a failure returns at once.
							src += 4;
							// check for HEX value
							if (-1 == unicode)
							{
								_success = false;
								return null;
							}
							if (unicode >= 0xD800 && unicode <= 0xDBFF)
							{
								// try and get low surrogate
								int low = 0;
								// A low surrogate needs six more characters, a backslash, a 'u'
								// and four hex digits, before the closing quote.
								if (buffEnd - src < 6)
								{
									_success = false;
									return null;
								}
								if ('\\' != _buffer[src++] || 'u' != _buffer[src++])
								{
									_success = false;
									return null;
								}
								low = readHexEscape(src, buffEnd);
								src += 4;
								if (-1 == low)
								{
									_success = false;
									return null;
								}
								// Combines a high and low surrogate into one code point, e.g. D83D
								// and DE00 give 0x10000 + (0x3D << 10) + 0x200 = 0x1F600.
								unicode = 0x10000 + ((unicode & 0x03FF) << 10) + (low & 0x03FF);
							}

							// code points above 0xFFFF take two UTF-16 units
							dst += Character.toChars(unicode, _buffer, dst);
							continue;
						}
					default:
						_success = false;
						return null;
					}
				}
				// The output index never passes the input index, since every escape is at least
				// two characters and yields at most two chars, so writing in place never
				// overwrites unread input.
				_buffer[dst++] = ch;
			}
			// terminate string buffer so that any standard 
			// string functions will still operate.
			_buffer[dst] = '\0';
			// The string is rebuilt from the shortened unescaped range, not the original quoted
			// span.
			buffEnd = dst;
		}

		if (_success)
		{
			stringValue = new String(_buffer, buffStart, buffEnd - buffStart);
		}
		return stringValue;
	}

	/**
	 * Returns a copy of the string value of the token.
	 * @param asciiOnly - if true the string is returned without unescaping
	 * @return copy of the string value of the token
	 */
	public String ownString(boolean asciiOnly)
	{
		String s = getString(asciiOnly);
		if (null == s)
		{
			return null;
		}
		// Copies the characters into a fresh array so the result does not depend on the shared
		// parse buffer.
		return new String(s.toCharArray());
	}

	private int readHexEscape(int digitIndex, int buffEnd)
	{
		// Needs four characters before the end of the string; fewer means a truncated escape and
		// yields -1.
		if (buffEnd - digitIndex < 4)
		{
			return -1;
		}
		int escapeValue = 0;
		for (int hexDigit = 0; hexDigit < 4; ++hexDigit)
		{
			char ch = _buffer[digitIndex++];
			// Builds the value one hex digit at a time, e.g. "00e9" gives 0, 0, 14 and then 233.
			int newDigit = escapeValue * 16;
			if (ch >= '0' && ch <= '9')
			{
				newDigit += ch - '0';
			}
			else if (ch >= 'a' && ch <= 'f')
			{
				newDigit += ch - 'a';
				newDigit += 10;
			}
			else if (ch >= 'A' && ch <= 'F')
			{
				newDigit += ch - 'A';
				newDigit += 10;
			}
			else
			{
				return -1;
			}
			escapeValue = newDigit;
		}
		return escapeValue;
	}

	/**
	 * Returns the boolean value of the token.
	 * @return the boolean value of the token
	 */
	public boolean getBool()
	{
		return _bool;
	}

	public int getType()
	{
		return _type;
	}

	private boolean readLongToken()
	{
		// Save character at end
		char endChar = _buffer[_end];
		// Null-terminate
		_buffer[_end] = '\0';
		longValue = Helpers.toLong(new String(_buffer, _start, _end - _start));
		// Restore character at end
		_buffer[_end] = endChar;

		doubleValue = longValue;

		return true;
	}

	private boolean readDoubleToken()
	{
		// Save character at end
		char endChar = _buffer[_end];
		// Null-terminate
		_buffer[_end] = '\0';
		doubleValue = Helpers.toDouble(new String(_buffer, _start, _end - _start));
		// Restore character at end
		_buffer[_end] = endChar;

		// Casting to long truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
		longValue = (long)doubleValue;

		return true;
	}

	private static int encodeUtf8(int cp, int idx, char[] buff)
	{
		// up to 7 bits
		if (cp <= 0x7F)
		{
			buff[idx] = (char)cp;
			return 1;
		}
		// up to 11 bits
		if (cp <= 0x7FF)
		{
			buff[idx + 1] = (char)((cp & 0x3F) | 0x80);
			buff[idx + 0] = (char)(((cp >> 6) & 0x1F) | 0xC0);
			return 2;
		}
		// up to 16 bits
		if (cp <= 0xFFFF)
		{
			buff[idx + 2] = (char)((cp & 0x3F) | 0x80);
			buff[idx + 1] = (char)(((cp >> 6) & 0x3F) | 0x80);
			buff[idx + 0] = (char)(((cp >> 12) & 0x0F) | 0xE0);
			return 3;
		}
		// up to 21 bits
		if (cp <= 0x10FFFF)
		{
			buff[idx + 3] = (char)((cp & 0x3F) | 0x80);
			buff[idx + 2] = (char)(((cp >> 6) & 0x3F) | 0x80);
			buff[idx + 1] = (char)(((cp >> 12) & 0x3F) | 0x80);
			buff[idx + 0] = (char)(((cp >> 18) & 0x07) | 0xF0);
			return 4;
		}
		return 0;
	}

	private boolean readLongFromBuffer()
	{
		// Null-terminate in place of the closing quote
		_buffer[_end - 1] = '\0';
		longValue = Helpers.toLong(new String(_buffer, _start + 1, _end - 1 - (_start + 1)));

		doubleValue = longValue;

		return true;
	}

}
