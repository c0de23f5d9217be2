/*
 * Lets a card object also carry a point of interest. Identity, card data and lifecycle calls are
 * passed to an inner CardObjectImpl, while the POI itself is held here. When built from a POI, its
 * fields are serialized into the shared card data. Later edits go through updatePoi, which
 * serializes them into that data again and starts a CardUpdateTask for the owning card. The
 * no-argument form starts with an empty PoiImpl so that CardDecoder.decodeCardObject can fill it
 * in place through getPoi.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PoiCardObject implements GCardObjectPoiPrivate
{
	private GCardObjectPrivate cardObject = new CardObjectImpl();
	private GPoi poi;

	public PoiCardObject()
	{
		// Must not be null, because CardDecoder.decodeCardObject reads POI fields straight into
		// the instance returned by getPoi.
		poi = new PoiImpl();
	}

	public PoiCardObject(GPoi poi)
	{
		cardObject.setType(BrirotoConstants.CARD_OBJECT_TYPE_POI());
		// Puts the type into the data map as well as the field, so it travels with the serialized
		// card data.
		cardObject.getData().put(CoreFactory.createString("type"), cardObject.getType());
		this.poi = poi;

		// Write any basic properties into card data
		GPrimitive jsonData = PoiSerializer.writePoi(poi, true);
		cardObject.getData().merge(jsonData, true);
	}

	@Override
	public void updatePoi(GPoi poi)
	{
		// Ignore, if object has no ID.
		if (null == cardObject.getId())
		{
			// Until setId assigns an id, for example from the "id" key in
			// CardDecoder.decodeCardObject, the POI is not changed and no update is sent.
			return;
		}

		// Update cached POI
		setPoi(poi);

		// Update card data with POI data
		GPrimitive jsonData = PoiSerializer.writePoi(this.poi, true);
		// Only the serialized POI fragment is passed to CardUpdateTask below, while the local data
		// gets it merged in.
		cardObject.getData().merge(jsonData, true);

		// Submit the update
		GCardPrivate card = (GCardPrivate)cardObject.getBriroto().getCardManager().findCardByCardId(cardObject.getCardId());
		(new CardUpdateTask(cardObject.getBriroto(), card, Helpers.wrapThis(this),
			jsonData)).start();
	}

	@Override
	public String getCardId()
	{
		return cardObject.getCardId();
	}

	@Override
	public GPrimitive getData()
	{
		return cardObject.getData();
	}

	@Override
	public GBriroto getBriroto()
	{
		return cardObject.getBriroto();
	}

	@Override
	public String getId()
	{
		return cardObject.getId();
	}

	@Override
	public String getMemberId()
	{
		return cardObject.getMemberId();
	}

	@Override
	public GPoi getPoi()
	{
		return poi;
	}

	@Override
	public String getType()
	{
		return cardObject.getType();
	}

	@Override
	public String getUserId()
	{
		return cardObject.getUserId();
	}

	@Override
	public void setCardId(String cardId)
	{
		cardObject.setCardId(cardId);
	}

	@Override
	public void setData(GPrimitive data)
	{
		cardObject.setData(data);
	}

	@Override
	public void setId(String id)
	{
		cardObject.setId(id);
	}

	@Override
	public void setMemberId(String id)
	{
		cardObject.setMemberId(id);
	}

	@Override
	public void setPoi(GPoi poi)
	{
		// Replaces the cached POI only. Unlike updatePoi, it leaves the card data unchanged and
		// sends nothing.
		this.poi = poi;
	}

	@Override
	public void setType(String type)
	{
		cardObject.setType(type);
	}

	@Override
	public void setUserId(String userId)
	{
		cardObject.setUserId(userId);
	}

	@Override
	public void start(GBrirotoPrivate briroto, String cardId)
	{
		cardObject.start(briroto, cardId);
	}

	@Override
	public void stop()
	{
		cardObject.stop();
	}
}
