/*
 * Fetches the current user's linked accounts and hands the outcome to the linked accounts manager.
 * The nested handler receives JSON events and records the top-level result, the error fields and
 * an "items" array. It creates one LinkedAccount per array element and passes that element's
 * fields to a LinkedAccountHandler. process then reports either the collected list or a failure.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonPrimitive;

class LinkedAccountsListRequest extends BaseRequest
{

	public LinkedAccountsListRequest(GBrirotoPrivate briroto)
	{
	    _briroto = briroto;
		response = _linkedAccountsResponse = new LinkedAccountsResponse();
	}
	
	public void cancel()
	{
		// Replaces the handler with a fresh one, discarding anything parsed so far.
		response = _linkedAccountsResponse = new LinkedAccountsResponse();
	}
	
	public boolean url(StringBuilder buff)
	{
		buff.append("users/self/linked_accounts");
		return false;
	}
	
	public boolean process()
	{
        GLinkedAccountsManagerPrivate manager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        
        // A result of "ok" without an "items" array still counts as a failure, because accounts
        // stays null.
        if(_linkedAccountsResponse.result.equals("ok") && (null != _linkedAccountsResponse.accounts))
		{		
			manager.listComplete(_linkedAccountsResponse.accounts);
			return true;
		}
        
		manager.listFailed(new ConfirmResult(1, _linkedAccountsResponse.error, _linkedAccountsResponse.errorDetail)); //$NON-NLS-1$
		return false;
	}
	
	private GBrirotoPrivate _briroto;
	private LinkedAccountsResponse _linkedAccountsResponse;
	
	public static class LinkedAccountsResponse extends JsonHandler
	{		
		public LinkedAccountsResponse()
		{
			accounts = null;
		}
		
	    public boolean startObject(int depth) 
	    {
            // Objects at depth 4 become accounts only if an "items" array has already opened at
            // depth 3; otherwise they are ignored. Each new account starts in state 2 and is added
            // to the list before its fields are parsed.
            if((4 == depth) && (null != accounts))
	        {
                GLinkedAccountPrivate account = new LinkedAccount(null);
	        	account.setState(2);
	        	
	        	stack.pushHandler(new LinkedAccountHandler(stack, depth, account));
	        	accounts.addElement(account);
	        }
	        
	        return true;
	    }
	    
	    public boolean endObject(int depth) 
	    {
            // Closing the depth 1 object pops this handler off the stack.
            if(1 == depth)
            {
                stack.popHandler();
            }
            
	        return true;
	    }
	    
	    public boolean startArray(int depth) 
	    {
            if((3 == depth) && (key.equals("items"))) //$NON-NLS-1$
            {
                accounts = new GVector<GLinkedAccount>();
            }
	        
	        return true;
	    }
	    
	    public boolean endArray(int depth) 
	    {
	        return true;
	    }
	    
	    public boolean primitive(int depth, GJsonPrimitive prim) 
	    {
			switch(depth)
			{
			case 1:
				if(key.equals("result")) //$NON-NLS-1$
				{
					result = prim.ownString(true);
				} 
			    break;
	
			case 2:
				if(key.equals("time")) //$NON-NLS-1$
				{
					time = prim.getLong();
				}
			    else if(key.equals("error")) //$NON-NLS-1$
				{
					error = prim.ownString(true);
				}
			    else if(key.equals("error_detail")) //$NON-NLS-1$
				{
					errorDetail = prim.ownString(true);
				}
			    break;
			}
	
	        return true;
	    }
	    
	    public GVector<GLinkedAccount> accounts;
	};
}
