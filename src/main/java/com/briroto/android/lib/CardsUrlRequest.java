/*
 * Describes a request for one card, identified by its id. Three flags choose whether members,
 * invites and objects are included. methodType reports 1.
 */
package com.briroto.android.lib;

class CardsUrlRequest extends ServerRequestTask
{
    public CardsUrlRequest(RequestListener listener, String cardId, boolean members, boolean invites, boolean objects)
    {
        this.listener = listener;
        _cardId = cardId;
        _members = members;
        _invites = invites;
        _objects = objects;
    }

   public int methodType()
   {
      return 1;
   }

   public boolean url(StringBuilder url)
   {
      // Customize URL for current card ID
      //
      url.append("cards/").append(_cardId);
      // Each flag is written as the literal text true or false. For example, cardId "abc" with
      // only members set yields cards/abc?members=true&invites=false&objects=false.
      url.append("?members=").append(_members ? "true" : "false");
      url.append("&invites=").append(_invites ? "true" : "false");
      url.append("&objects=").append(_objects ? "true" : "false");

      // A query string is always appended here, and the method always returns true.
      return true;
   }

   private String _cardId;

   private boolean _members;
   private boolean _invites;
   private boolean _objects;
}
