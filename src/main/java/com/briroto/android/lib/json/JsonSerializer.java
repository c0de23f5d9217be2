/*
 * Converts JSON text into a GPrimitive tree and back. Parsing runs JsonParser with a
 * PrimitiveHandler pushed as its handler: the parser's start, end, pair and primitive events build
 * nested Primitive containers, and the handler pops itself off the parser when the outermost
 * container closes. Serializing walks a GPrimitive recursively through Writer, appending
 * everything to one StringBuilder. The two sides use different type codes: GJsonPrimitive uses 1
 * bool, 2 integer, 3 float and 4 string, while GPrimitive.type() uses 1 array, 2 object, 4 double,
 * 8 long, 16 bool, 32 string and 64 null.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Primitive;

import java.util.Enumeration;

public class JsonSerializer
{
	public static GPrimitive toPrimitive(String json)
	{
		JsonParser parser = new JsonParser();
		PrimitiveHandler handler = new PrimitiveHandler(parser, 1);
		parser.pushHandler(handler);
		// The parse status is not checked, so after a syntax error or a cancellation the result is
		// whatever the handler has built so far. The result is null when no object or array was
		// started, because only startArray and startObject set rootValue.
		parser.parse(json);
		parser.clearStack();
		return handler.getResult();
	}

	public static String toString(GPrimitive primitive)
	{
		// The capacity only sizes the builder at the start; it grows as needed.
		return toString(primitive, 1024);
	}

	public static String toString(GPrimitive primitive, int capacity)
	{
		StringBuilder sb = new StringBuilder(capacity);
		Writer.writeValue(sb, primitive);
		return sb.toString();
	}

	/**
	 * The containers stack holds the open arrays and objects, and its top is currentValue. The
	 * keys and pairFlags stacks hold one entry per open key/value pair. For {"a":[1]}, startObject
	 * sets the root and startPair pushes "a" with a false flag. startArray pushes the array and 1
	 * is appended to it. endArray restores the object, endPair puts the array under "a", and
	 * endObject at level 1 pops the handler.
	 */
	public static class PrimitiveHandler extends JsonHandlerBasic
	{
		private GJsonHandlerStack                 stack;
		private int                               targetDepth;
		private GVector<GPrimitive>               containers;
		private GPrimitive                        rootValue;
		private GPrimitive                        currentValue;
		private GPrimitive                        lastValue;
		private GVector<String>                   keys;
		private GVector<GPrimitive>               pairFlags;

		public PrimitiveHandler(GJsonHandlerStack stack, int targetDepth)
		{
			this.stack        = stack;
			this.targetDepth  = targetDepth;
			this.containers   = new GVector<GPrimitive>();
			this.rootValue    = null;
			this.currentValue = null;
			this.lastValue    = null;
			this.keys         = new GVector<String>();
			this.pairFlags    = new GVector<GPrimitive>();
		}

		private GPrimitive convert(GJsonPrimitive val)
		{
			// JSON null (type 5) and any unknown code fall through to an empty Primitive.
			// ownString(false) unescapes the string in place in the parser's buffer.
			switch (val.getType())
			{
			case 2: // integer
				return new Primitive(val.getLong());
			case 3: // float
				return new Primitive(val.getDouble());
			case 4: // string
				return new Primitive(val.ownString(false));
			case 1: // bool
				return new Primitive(val.getBool());
			default:
				return new Primitive();
			}
		}

		@Override
		public boolean endArray(int level)
		{
			// The container that just closed is kept in lastValue. An array parent takes it below,
			// while an object parent receives it in endPair under the pending key.
			this.lastValue = this.currentValue;
			this.containers.removeElementAt(this.containers.size() - 1);
			if (this.containers.size() > 0)
			{
				this.currentValue = this.containers.lastElement();
			}
			else
			{
				this.currentValue = null;
			}
			// type 1: array
			if (null != this.currentValue && this.currentValue.type() == 1)
			{
				this.currentValue.put(this.lastValue);
			}

			// The parser raises depth before startObject or startArray, so the root container
			// reports level 1. With targetDepth 1, the handler removes itself when the root
			// closes.
			if (this.targetDepth == level)
			{
				stack.popHandler();
			}

			return true;
		}

		@Override
		public boolean endObject(int level)
		{
			this.lastValue = this.currentValue;
			this.containers.removeElementAt(this.containers.size() - 1);
			if (this.containers.size() > 0)
			{
				this.currentValue = this.containers.lastElement();
			}
			else
			{
				this.currentValue = null;
			}
			// type 1: array
			if (null != this.currentValue && this.currentValue.type() == 1)
			{
				this.currentValue.put(this.lastValue);
			}

			if (this.targetDepth == level)
			{
				stack.popHandler();
			}

			return true;
		}

		@Override
		public boolean endPair(int level)
		{
			// check for first pair, where nothing is on the stack
			if (null == this.rootValue)
			{
				this.rootValue = this.currentValue;
				stack.popHandler();
				return true;
			}

			// no pair is open; pop this handler
			int flagsCount = this.pairFlags.size();
			if (0 == flagsCount)
			{
				stack.popHandler();
				return true;
			}

			// check if this pair was completed
			GPrimitive flags = this.pairFlags.lastElement();
			// A false flag means the value was a container. primitive() sets the flag to true only
			// after it has stored the value under the key itself.
			if (false == flags.getBool())
			{
				// value was an object or array; add it under the key
				String lastKey = this.keys.lastElement();
				// currentValue is the parent object again here, because endArray or endObject
				// restored it.
				this.currentValue.put(lastKey, this.lastValue);
			}

			// clean up
			this.keys.removeElementAt(this.keys.size() - 1);
			this.pairFlags.removeElementAt(flagsCount - 1);

			return true;
		}

		@Override
		public boolean primitive(int level, GJsonPrimitive value)
		{
			GPrimitive item = convert(value);
			// check for root primitive
			if (null == this.rootValue)
			{
				this.currentValue = item;
			}
			else if (this.currentValue.type() == 1)
			{
				// add into the current array
				this.currentValue.put(item);
			}
			else if (this.currentValue.type() == 2)
			{
				// add into the current object, with the currently active key
				String key = this.keys.lastElement();
				this.currentValue.put(key, item);

				// this is the only case where we have a key/value pair
				// mark pair as complete
				GPrimitive flags = this.pairFlags.lastElement();
				flags.set(true);
			}
			return true;
		}

		@Override
		public boolean startArray(int level)
		{
			Primitive array = new Primitive(1);
			this.containers.addElement(array);
			this.currentValue = array;
			if (null == this.rootValue)
			{
				this.rootValue = this.currentValue;
			}

			return true;
		}

		@Override
		public boolean startObject(int level)
		{
			Primitive object = new Primitive(2);
			this.containers.addElement(object);
			this.currentValue = object; 
			if (null == this.rootValue)
			{
				this.rootValue = this.currentValue;
			}

			return true;
		}

		@Override
		public boolean startPair(int level, String key)
		{
			this.keys.addElement(new String(key.toCharArray()));
			// Each pair starts unfinished; primitive() flips this flag in place.
			this.pairFlags.addElement(new Primitive(false));
			return true;
		}

		public GPrimitive getResult()
		{
			return this.rootValue;
		}
	}

	private static class Writer
	{
		private static void writeArray(StringBuilder sb, GPrimitive prim)
		{
			sb.append('[');

			int length = prim.size();
			for (int i = 0; i < length; ++i)
			{
				writeValue(sb, prim.get(i));

				// The comma goes only between elements, so [1,2] has one comma and an empty array
				// writes [].
				if (i < (length - 1))
				{
					sb.append(',');
				}
			}

			sb.append(']');
		}

		private static void writeObject(StringBuilder sb, GPrimitive prim)
		{
			sb.append('{');

			Enumeration<String> keys = prim.getKeys();
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				sb.append('\"');
				sb.append(Helpers.jsonEncode(key));
				sb.append("\":");

				writeValue(sb, prim.get(key));

				// The comma is written only while more keys remain, so the last member has none.
				if (keys.hasMoreElements())
				{
					sb.append(',');
				}
			}

			sb.append('}');
		}

		public static void writeValue(StringBuilder sb, GPrimitive value)
		{
			if (null == value)
			{
				sb.append("null");
				return;
			}

			int type = value.type();
			switch (type)
			{
			case 32: // string
				{
					String str = value.getString();
					if (Helpers.isEmpty(str))
					{
						sb.append("\"\"");
						return;
					}
					str = Helpers.jsonEncode(str);
					// The encoded form is checked as well, so either an empty input or an empty
					// encoding writes an empty JSON string "".
					if (Helpers.isEmpty(str))
					{
						sb.append("\"\"");
						return;
					}
					sb.append('\"');
					sb.append(str);
					sb.append('\"');
				}
				break;
			case 4: // double
				{
					double d = value.getDouble();
					// NaN is written as null, since JSON has no literal for NaN.
					if (Double.isNaN(d))
					{
						sb.append("null");
						return;
					}
					sb.append(d);
				}
				break;
			case 8: // long
				sb.append(value.getLong());
				break;
			case 16: // bool
				{
					boolean b = value.getBool();
					if (b)
					{
						sb.append("true");
					}
					else
					{
						sb.append("false");
					}
				}
				break;
			case 1: // array
				writeArray(sb, value);
				break;
			case 2: // object
				writeObject(sb, value);
				break;
			case 64: // null
				sb.append("null");
				break;
			// A value of an unrecognized type appends nothing.
			default:
				// skipping
				break;
			}
		}
	}
}
