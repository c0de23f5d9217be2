package com.briroto.android.rpc;

/**
 * Names of the generic response methods.
 */
public class ResponseTypes
{
    /**
     * The method that carries error replies back to the caller.
     */
    public static String getMethodName()
    {
        return ErrorResponseMethod.errorResponseName();
    }
}
