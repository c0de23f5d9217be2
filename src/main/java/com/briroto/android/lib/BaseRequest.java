package com.briroto.android.lib;

/**
 * Base of the API requests that parse their reply with a JsonHandler of their own: a subclass
 * keeps that handler in "response" and replaces it on cancel(); the reply's status is read from it.
 */
abstract class BaseRequest extends BaseApiEndpoint
{
}
