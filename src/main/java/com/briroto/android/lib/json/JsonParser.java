package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class JsonParser implements GJsonParser
{
	private GJsonHandler                  currentHandler;
	private GVector<GJsonHandler>         handlerStack;
	private GVector<Long>                 levelStack;
	private GVector<Long>                 depthStack;
	private int                           depth;
	private GVector<GCommon>              dataStack;
	private JsonTokener                   tokenizer;
	private JsonToken                     currentToken;
	private GJsonPrimitive                primitive;

	public JsonParser()
	{
		handlerStack       = new GVector<GJsonHandler>(4);
		levelStack         = new GVector<Long>(4);
		depthStack         = new GVector<Long>(4);
		depth              = 0;
		dataStack          = new GVector<GCommon>(4);
		tokenizer          = new JsonTokener();
		currentToken       = tokenizer.getToken();
		primitive          = new GJsonPrimitive();
	}

	/**
	 * Clears any leftover information after parsing.
	 */
	@Override
	public void clearStack()
	{
		handlerStack.removeAllElements();
		dataStack.removeAllElements();

		currentHandler = null;
	}

	/**
	 * This method is invoked when the parser arrives at the end of an array.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean endArray() throws Exception
	{
		if (!currentHandler.endArray(depth))
		{
			throwCancellation();
		}
		--depth;
		return true;
	}

	/**
	 * This method is invoked when the parser arrives at the end of an object.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean endObject() throws Exception
	{
		if (!currentHandler.endObject(depth))
		{
			throwCancellation();
		}
		--depth;
		return true;
	}

	/**
	 * This method is invoked when the parser arrives at the end of a key/value pair.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean endPair() throws Exception
	{
		if (!currentHandler.endPair(depth))
		{
			throwCancellation();
		}
		return true;
	}

	/**
	 * This method is invoked when the parser encounters an error, providing the text
	 * of the error message.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean error(String message) throws Exception
	{
		if (null == currentHandler)
		{
			return true;
		}
		if (!currentHandler.error(message))
		{
			throwCancellation();
		}
		return true;
	}

	/**
	 * This method is called to initiate parsing of a character buffer.
	 * @param buffer character data to be parsed
 	 * @return true if parsing completed successfully, otherwise false
	 */
	@Override
	public boolean parse(String buffer)
	{
		if (null == buffer)
		{
			return false;
		}
		int bufLen = buffer.length();
		if (0 == bufLen)
		{
			return false;
		}

		boolean status = false;
		try
		{
			char[] data = buffer.toCharArray();
			tokenizer.init(data, 0, bufLen);

			// The primitive reads token text straight from this array, so the escape handling in
			// getString can modify the parse input in place.
			primitive._buffer = data;

			status = parseValue();
		}
		catch (ParseAbortException ex)
		{
			// A handler cancelled parsing; this is treated as success
			status = true;
		}
		catch (Exception ex)
		{
		}
		return status;
	}

	/**
	 * Pops the current handler from the parser, making the previously pushed handler
	 * active again.
	 */
	@Override
	public void popHandler()
	{
		int vectorSize = handlerStack.size();

		handlerStack.removeElementAt(vectorSize - 1);
		Long level = levelStack.elementAt(vectorSize - 1);
		Long currentDepth = depthStack.elementAt(vectorSize - 1);
		levelStack.removeElementAt(vectorSize - 1);
		depthStack.removeElementAt(vectorSize - 1);

		if (vectorSize - 1 > 0)
		{
			currentHandler = handlerStack.lastElement();
		}
		else
		{
			currentHandler = null;
		}

		// Increment depth by number of levels we've traveled since we pushed this handler
		depth = (int)(level + (depth - currentDepth));
	}

	/**
	 * This method is invoked when the parser encounters a primitive value.
	 * @param primitive primitive value that is being encountered
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean primitive(GJsonPrimitive primitive) throws Exception
	{
		if (!currentHandler.primitive(depth, primitive))
		{
			throwCancellation();
		}
		return true;
	}

	/**
	 * Pushes a new, custom handler onto the parser, making it active.  This can be
	 * used to handle different aspects of your messages differently, letting you reduce the
	 * amount of "fluff" you need to maintain in your primary handler.  The depth and object
	 * pairing is preserved until you pop the handler off, so it's possible to recursively "push"
	 * into other types of information or segregate them into maintainable scraps of logic.
	 * @param handler custom handler
	 */
	@Override
	public void pushHandler(GJsonHandler handler)
	{
		handlerStack.addElement(handler);
		// Without a level, both stacks hold the same depth, so popping later leaves the depth
		// unchanged.
		levelStack.addElement((long)depth);
		depthStack.addElement((long)depth);
		currentHandler = handler;
	}

	/**
	 * This method is invoked when the parser arrives at the beginning of an array.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean startArray() throws Exception
	{
		++depth;
		if (!currentHandler.startArray(depth))
		{
			throwCancellation();
		}
		return true;
	}

	/**
	 * This method is invoked when the parser arrives at the beginning of an object.
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean startObject() throws Exception
	{
		++depth;
		if (!currentHandler.startObject(depth))
		{
			throwCancellation();
		}
		return true;
	}

	/**
	 * This method is invoked when the parser arrives at the beginning of a key/value pair.
	 * @param key text associated with the key portion of the key/value pair
	 * @return true if parsing should continue, otherwise false
	 */
	public boolean startPair(String key) throws Exception
	{
		if (!currentHandler.startPair(depth, key))
		{
			throwCancellation();
		}
		return true;
	}

	@Override
	public void pushHandler(GJsonHandler handler, int level)
	{
		handlerStack.addElement(handler);
		levelStack.addElement((long)depth);
		depthStack.addElement((long)level);
		// The new handler sees depths relative to the given level, while the caller's real depth
		// is kept in levelStack so that popHandler can restore it.
		depth = level;
		currentHandler = handler;
	}

	/**
	 * Reports a syntax error, causing parsing to return a false status.
	 * @param messageText text description of the error
	 * @param token JSON token that was being parsed at the time of the error
	 */
	private boolean reportSyntaxError(String messageText, JsonToken token) throws Exception
	{
		error(Helpers.staticString(messageText));
		return false;
	}

	@Override
	public void popData()
	{
		dataStack.removeElementAt(dataStack.size() - 1);
	}

	@Override
	public void pushData(GCommon data)
	{
		dataStack.addElement(data);
	}

	/**
	 * Throws a cancellation exception
	 */
	public void throwCancellation() throws Exception
	{
		throw new ParseAbortException();
	}

	@Override
	public GCommon topData()
	{
		return dataStack.lastElement();
	}

	//---< Private members >----------------------------------------------------

	/**
	 * Configures the primitive from the current JSON token.
	 * @param type type to set into the primitive
	 */
	private void loadPrimitive(int type)
	{
		// This must be reset for every token, because the same GJsonPrimitive is reused and would
		// otherwise return the cached value from the previous token.
		primitive._processed = false;
		primitive._start = currentToken._start;
		primitive._end = currentToken._end;
		primitive._type = type;
	}

	/**
	 * Parse entry point for an array.
	 * @return true if the array was parsed successfully
	 */
	private boolean parseArray() throws Exception
	{
		startArray();
		tokenizer.skipSpaces();

		// Check for empty array
		if (tokenizer.getCurrentChar() == ']')
		{
			tokenizer.readToken();
			endArray();
			return true;
		}

		while (true)
		{
			// Parse next data from array
			if (!parseValue())
			{
				// Something failed; return prematurely
				endArray();
				return recover(5);
			}

			// Get next token
			boolean hasToken = tokenizer.readToken();

			int tokenType = currentToken._type;
			// 14: whitespace
			while ((14 == tokenType) && hasToken)
			{
				hasToken = tokenizer.readToken();
				tokenType = currentToken._type;
			}

			// Make sure there is data after the current token
			if (!hasToken)
			{
				// No more tokens; missing closing array brace
				endArray();
				return failWithError("Missing ',' or ']' in array declaration", tokenizer.getToken(), 5);
			}

			// Did we get a comma?
			if (tokenType == 12)
			{
				// Yes, we're still waiting for data
				// Continue on to next iteration
				continue;
			}
			else if (tokenType == 5)
			{
				// No, apparently we've finished reading array
				// Exit loop
				break;
			}
			else
			{
				// Neither a comma nor a closing bracket was found
				// Return prematurely since this isn't valid
				endArray();
				return failWithError("Missing ',' or ']' in array declaration", tokenizer.getToken(), 5);
			}
		}

		endArray();
		return true;
	}

	/**
	 * Parse entry point for an object.
	 * @return true if the object was parsed successfully
	 */
	private boolean parseObject() throws Exception
	{
		startObject();

		while (tokenizer.readToken())
		{
			int tokenType = currentToken._type;
			boolean hasToken = true;
			// 14: whitespace
			while ((14 == tokenType) && hasToken)
			{
				hasToken = tokenizer.readToken();
				tokenType = currentToken._type;
			}

			// Make sure we received a token
			if (!hasToken)
			{
				endObject();
				break;
			}

			// Check current token type
			if (tokenType == 3)
			{
				// Closing brace; finished with the object
				endObject();
				return true;
			}
			else if (tokenType == 6)
			{
				// Token was a string
				// Store it away
				loadPrimitive(4);
				// The key is unescaped like any string value, as JsonSerializer escapes it.
				startPair(primitive.getString(false));

				// Get the next token
				hasToken = tokenizer.readToken();
				while (hasToken && 14 == currentToken._type)
				{
					hasToken = tokenizer.readToken();
				}
				if (!hasToken || currentToken._type != 13)
				{
					// Error
					// Expecting a colon, got something else
					endPair();
					endObject();
					return failWithError("Missing ':' after object member name", tokenizer.getToken(), 3);
				}

				// Parse next data from object
				if (!parseValue())
				{
					// Something failed; return prematurely
					endPair();
					endObject();
					return recover(3);
				}

				// Get next token
				if (!tokenizer.readToken())
				{
					// Error
					// All key/value values MUST have a comma separator OR a close brace.
					// Terminate.
					endPair();
					endObject();
					return failWithError("Missing ',' or '}' in object declaration", tokenizer.getToken(), 3);
				}

				tokenType = currentToken._type;
				// Whitespace is allowed here and is skipped below before the comma or closing
				// brace is checked.
				if (tokenType != 3 && tokenType != 12 && tokenType != 14)
				{
					// Neither a comma, whitespace nor a closing brace; stop parsing.
					endPair();
					endObject();
					return failWithError("Missing ',' or '}' in object declaration", tokenizer.getToken(), 3);
				}

				hasToken = true;
				while ((14 == tokenType) && hasToken)
				{
					hasToken = tokenizer.readToken();
					tokenType = currentToken._type;
				}

				// Any token other than the closing brace is taken as the comma; the loop then
				// reads the next member name.
				if (tokenType == 3)
				{
					// Closing brace; finished with the object
					endPair();
					endObject();
					return true;
				}
				endPair();
			}
			else
			{
				// None of the cases that we wanted
				// Finishing
				endObject();
				break;
			}
		}

		// We should only break out of the loop to here
		// If we did we didn't get the start of a string,
		// Or a closing brace, therefore terminate here.
		return failWithError("Missing '}' or object member name", tokenizer.getToken(), 3);
	}

	/**
	 * Parse entry point for a JSON value.  Determines the token type, and from that figures
	 * out what other method to call into.
	 * @return true if the value was parsed successfully
	 */
	private boolean parseValue() throws Exception
	{
		// Get token
		boolean success = true;
		// Leading whitespace tokens are consumed here, so callers do not need to skip them before
		// asking for a value.
		skipWhitespace();

		JsonToken token = currentToken;
		switch (token._type)
		{
		case 2:
			// Object
			success = parseObject();
			break;
		case 4:
			// Array
			success = parseArray();
			break;
		case 6:
			// String
			loadPrimitive(4);
			primitive(primitive);
			break;
		case 7:
			// Integer
			loadPrimitive(2);
			primitive(primitive);
			break;
		case 8:
			// Float
			loadPrimitive(3);
			primitive(primitive);
			break;
		case 9:
			// Both true and false are boolean
			loadPrimitive(1);
			primitive._bool = true;
			primitive(primitive);
			break;
		case 10:
			// Both true and false are boolean
			loadPrimitive(1);
			primitive._bool = false;
			primitive(primitive);
			break;
		case 11:
			// Null is a separate, weird case
			loadPrimitive(5);
			primitive(primitive);
			break;
		default:
			// We shouldn't be getting any other token type
			// Terminate here
			return reportSyntaxError("Syntax error: value, object or array expected.", token);
		}

		return success;
	}

	private boolean recover(int container)
	{
		// Skip the remaining tokens
		int tokenType;
		do
		{
			tokenizer.readToken();
			tokenType = currentToken._type;
		}
		while (1 != tokenType);
		return false;
	}

	private void skipWhitespace() throws Exception
	{
		JsonToken token;
		do
		{
			tokenizer.readToken();
			token = currentToken;
		}
		while (14 == token._type);
	}

	private boolean failWithError(String text, JsonToken token, int container) throws Exception
	{
		reportSyntaxError(text, token);
		return recover(container);
	}

	private static class ParseAbortException extends Exception
	{
	}
}
