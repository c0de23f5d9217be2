/*
 * Builds one customer pickup from a parsed server record (a GPrimitive). It reads the scalar
 * fields, the customer name, the chat room, metadata, items, arrival data, org phase and hours
 * config, and feedback. update() later overwrites that state from another GCustomerPickup and
 * refills the existing vectors in place. isEqual compares only a chosen subset of fields. The
 * getters hand out the internal vectors themselves, so holders of those references see changes
 * made by update.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCustomerPickup;
import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.api.GPickupArrivalDataBuilder;
import com.briroto.android.api.GPickupHours;
import com.briroto.android.api.GPickupItem;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CustomerPickup implements GCustomerPickupPrivate
{
    /**
     * Optional timestamps are read only when their key exists, and become -1 otherwise. The string
     * fields take whatever getString returns.
     */
    public CustomerPickup(GPrimitive pickup) {
        pickupId = pickup.getString(Helpers.staticString("id"));
        orgId = pickup.getLong(Helpers.staticString("org_id"));
        createdTime = pickup.getLong(Helpers.staticString("created_time"));
        dueTime = pickup.getLong(Helpers.staticString("due_time"));
        // If the record has no completed_time, getCompletedTime() returns -1. The same -1 sentinel
        // applies to arrived_time and manual_eta.
        completedTime = pickup.hasKey(Helpers.staticString("completed_time")) ? pickup.getLong(Helpers.staticString("completed_time")) : -1;
        arrivedTime = pickup.hasKey(Helpers.staticString("arrived_time")) ? pickup.getLong(Helpers.staticString("arrived_time")) : -1;
        foreignId = pickup.getString(Helpers.staticString("foreign_id"));
        manualEta = pickup.hasKey(Helpers.staticString("manual_eta"))? pickup.getLong(Helpers.staticString("manual_eta")) : -1;
        phase = pickup.getString(Helpers.staticString("phase"));
        notes = pickup.getString(Helpers.staticString("notes"));
        // inviteCode and customerName are set only from the request sub-object. When request is
        // absent, both stay null.
        GPrimitive request = pickup.get(Helpers.staticString("request"));
        if(request != null)
        {
            inviteCode = request.getString(Helpers.staticString("invite_code"));
            GPrimitive deliveryChannels = request.get(Helpers.staticString("delivery_channels"));
            if (deliveryChannels != null)
            {
                GArray<GPrimitive> channelPrimitives = deliveryChannels.getArray();
                if(channelPrimitives != null)
                {
                    // The first channel that carries a name provides the customer name
                    for (GPrimitive c : channelPrimitives)
                    {
                        String name = c.getString(Helpers.staticString("name"));
                        if (name != null)
                        {
                            customerName = name;
                            break;
                        }
                    }
                }
            }
        }
        // A missing chat_channel gives -1. Any negative value, read or defaulted, leaves
        // chatRoomId null. A value of zero or more is converted with Helpers.toString.
        long channelId = pickup.hasKey(Helpers.staticString("chat_channel")) ? pickup.getLong(Helpers.staticString("chat_channel")) : -1;
        if(channelId >= 0)
            chatRoomId = Helpers.toString(channelId);
        else
            chatRoomId = null;

        // The vector is created even when the key is absent, so getMetadata returns an empty
        // vector rather than null. Entries keep the array order and are the stored GPrimitive
        // values themselves.
        metadata = new GVector<GPrimitive>();
        GPrimitive metadataPrimitive = pickup.get(Helpers.staticString("metadata"));
        if (metadataPrimitive != null) {
            for (GPrimitive value : metadataPrimitive.getArray()) {
                metadata.addElement(value);
            }
        }

        // Each raw item is wrapped in a PickupItemImpl. As with metadata, an absent items key
        // leaves an empty vector.
        pickupItems = new GVector<GPickupItem>();
        GPrimitive itemPrimitive = pickup.get(Helpers.staticString("items"));
        if (itemPrimitive != null) {
            for (GPrimitive value : itemPrimitive.getArray()) {
                GPickupItem pickupItem = new PickupItemImpl(value);
                pickupItems.addElement(pickupItem);
            }
        }

        // customerArrivalData stays null unless arrival_data exists. Each builder setter runs only
        // when its key is present, so missing keys keep the builder's defaults.
        GPrimitive arrivalPrimitive = pickup.get(Helpers.staticString("arrival_data"));
        if(arrivalPrimitive != null) {
            GPickupArrivalDataBuilder builder = BrirotoFactory.createPickupArrivalDataBuilder();
            if(arrivalPrimitive.hasKey(Helpers.staticString("stall"))) builder.setStallLabel(arrivalPrimitive.getString(Helpers.staticString("stall")));
            if(arrivalPrimitive.hasKey(Helpers.staticString("license_plate"))) builder.setLicensePlate(arrivalPrimitive.getString(Helpers.staticString("license_plate")));
            if(arrivalPrimitive.hasKey(Helpers.staticString("car_make"))) builder.setCarMake(arrivalPrimitive.getString(Helpers.staticString("car_make")));
            if(arrivalPrimitive.hasKey(Helpers.staticString("car_model"))) builder.setCarModel(arrivalPrimitive.getString(Helpers.staticString("car_model")));
            if(arrivalPrimitive.hasKey(Helpers.staticString("car_color"))) builder.setCarColor(arrivalPrimitive.getString(Helpers.staticString("car_color")));
            if(arrivalPrimitive.hasKey(Helpers.staticString("in_store_pickup"))) builder.setPickupInStore(arrivalPrimitive.getBool(Helpers.staticString("in_store_pickup")));
            customerArrivalData = builder.getPickupArrivalData();
        }

        // Collects the phase keys whose config has chat_enabled set to true. For example,
        // {ready:{chat_enabled:true}, done:{chat_enabled:false}, new:{}} yields only ready. Order
        // follows the key enumeration.
        chatEnabledPhases = new GVector<String>();
        GPrimitive orgMetadata = pickup.get(Helpers.staticString("org_metadata"));
        if(orgMetadata != null) {
            GPrimitive phaseConfig = orgMetadata.get(Helpers.staticString("pickup_phases_config"));
            if(phaseConfig != null) {
                Enumeration<String> phases = phaseConfig.getKeys();
                while(phases.hasMoreElements()) {
                    String phase = phases.nextElement();
                    GPrimitive phasePrimitive = phaseConfig.get(phase);
                    if(phasePrimitive.hasKey(Helpers.staticString("chat_enabled"))) {
                        if(phasePrimitive.getBool(Helpers.staticString("chat_enabled"))) {
                            chatEnabledPhases.addElement(phase);
                        }
                    }
                }
            }
            // Pickup hours and store hours are each wrapped in a WeeklyPickupHours only when
            // present. Without org_metadata, both hours fields, orgForeignId and
            // pickupInstructions stay null.
            GPrimitive pickupHoursPrimitive = orgMetadata.get(Helpers.staticString("pickup_hours"));
            if(pickupHoursPrimitive != null) {
                pickupHours = new WeeklyPickupHours(pickupHoursPrimitive);
            }
            GPrimitive storeHoursPrimitive = orgMetadata.get(Helpers.staticString("hours"));
            if(storeHoursPrimitive != null) {
                storeHours = new WeeklyPickupHours(storeHoursPrimitive);
            }
            orgForeignId = orgMetadata.getString(Helpers.staticString("foreign_id"));
            // The pickup instructions come from the org's pickup_location key.
            pickupInstructions = orgMetadata.getString(Helpers.staticString("pickup_location"));
        }

        // Without a feedback object, feedbackPresent stays false. The numeric feedback fields then
        // keep their Java defaults of 0, and the comment stays null.
        GPrimitive feedback = pickup.get(Helpers.staticString("feedback"));
        if(feedback != null) {
            feedbackPresent = true;
            feedbackCreatedTime = feedback.getLong(Helpers.staticString("created_time"));
            feedbackCustomerRating = feedback.getLong(Helpers.staticString("customer_rating"));
            feedbackCustomerComment = feedback.getString(Helpers.staticString("customer_comment"));
            feedbackCanContact = feedback.getBool(Helpers.staticString("can_contact_customer"));
        }
    }

    /**
     * Copies every field except pickupId from the given pickup, so this object keeps its own id.
     * The vectors are cleared and refilled rather than replaced, so references handed out earlier
     * by the getters show the new contents.
     */
    public void update(GCustomerPickup pickup) {
        orgId = pickup.getOrgId();
        createdTime = pickup.getCreatedTime();
        dueTime = pickup.getDueTime();
        completedTime = pickup.getCompletedTime();
        arrivedTime = pickup.getArrivedTime();
        foreignId = pickup.getForeignId();
        manualEta = pickup.getManualEta();
        inviteCode = pickup.getInviteCode();
        chatRoomId = pickup.getChatRoomId();
        notes = pickup.getNotes();
        customerName = pickup.getCustomerName();
        phase = pickup.getPhase();

        // The source phases are copied by index, in order, after the local vector is emptied.
        GArray<String> phases = pickup.getChatEnabledPhases();
        int count = phases.length();
        chatEnabledPhases.removeAllElements();
        for(int ii = 0; ii < count; ++ii) {
            String phase = phases.at(ii);
            chatEnabledPhases.addElement(phase);
        }
        pickupHours = pickup.getPickupHours();
        storeHours = pickup.getStoreHours();
        orgForeignId = pickup.getOrgForeignId();
        pickupInstructions = pickup.getPickupInstructions();

        // Metadata and items take the same element objects that the source's getters return.
        metadata.removeAllElements();
        for (GPrimitive value : pickup.getMetadata()) {
            metadata.addElement(value);
        }

        pickupItems.removeAllElements();
        for (GPickupItem pickupItem : pickup.getPickupItems()) {
            pickupItems.addElement(pickupItem);
        }

        // This assignment can set the field to null when the source has no arrival data.
        customerArrivalData = pickup.getCustomerArrivalData();

        // The feedback values are copied as they are, even when hasFeedback() is false.
        feedbackPresent = pickup.hasFeedback();
        feedbackCreatedTime = pickup.getFeedbackCreatedTime();
        feedbackCustomerRating = pickup.getFeedbackCustomerRating();
        feedbackCustomerComment = pickup.getFeedbackCustomerComment();
        feedbackCanContact = pickup.getFeedbackCanContact();
    }

    /**
     * The only field that update leaves alone, so it is set solely by the constructor.
     */
    private String pickupId;

    private long orgId;

    private String phase;

    private long createdTime;

    private long dueTime;

    private long completedTime;

    private long arrivedTime;

    private String foreignId;

    /**
     * Holds -1 when the record had no manual_eta. It can also be changed by setManualEta.
     */
    private long manualEta;

    private String inviteCode;

    /**
     * Null unless the record carried a non-negative chat_channel.
     */
    private String chatRoomId;

    private String customerName;

    private String notes;

    /**
     * This vector and the two below are never reassigned after construction. Only their contents
     * change.
     */
    private GVector<GPrimitive> metadata;

    private GVector<GPickupItem> pickupItems;

    private GPickupArrivalData customerArrivalData;

    private GVector<String> chatEnabledPhases;

    private GPickupHours pickupHours;

    private GPickupHours storeHours;

    private String pickupInstructions;

    private String orgForeignId;

    /**
     * Tells whether the feedback fields came from a feedback object. When false, those fields keep
     * their defaults.
     */
    private boolean feedbackPresent;

    private long feedbackCreatedTime;

    private long feedbackCustomerRating;

    private String feedbackCustomerComment;

    private boolean feedbackCanContact;

    /**
     * Only phase, due time, completed time, arrived time, manual ETA, invite code and notes are
     * compared. Pickups that differ only in id, items, metadata, hours or feedback count as equal.
     * The long fields compare by value, so -1 sentinels must match as well.
     */
    public boolean isEqual(GCustomerPickup pickup) {
        if(pickup == null) return false;

        if(!Helpers.safeEquals(pickup.getPhase(), phase))
            return false;
        if(pickup.getDueTime() != dueTime)
            return false;
        if(pickup.getCompletedTime() != completedTime)
            return false;
        if(pickup.getArrivedTime() != arrivedTime)
            return false;
        if(pickup.getManualEta() != manualEta)
            return false;
        if(!Helpers.safeEquals(pickup.getInviteCode(), inviteCode))
            return false;
        if(!Helpers.safeEquals(pickup.getNotes(), notes))
            return false;


        return true;
    }

    public long getArrivedTime() {
        return arrivedTime;
    }

    /**
     * Returns the live vector, so a later update() changes what the caller holds.
     */
    public GArray<String> getChatEnabledPhases() {
        return chatEnabledPhases;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public long getCompletedTime() {
        return completedTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public GPickupArrivalData getCustomerArrivalData() {
        return customerArrivalData;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getDueTime() {
        return dueTime;
    }

    public boolean getFeedbackCanContact() {
        return feedbackCanContact;
    }

    public long getFeedbackCreatedTime() {
        return feedbackCreatedTime;
    }

    public String getFeedbackCustomerComment() {
        return feedbackCustomerComment;
    }

    public long getFeedbackCustomerRating() {
        return feedbackCustomerRating;
    }

    public String getForeignId() {
        return foreignId;
    }

    public String getId() {
        return pickupId;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public long getManualEta() {
        return manualEta;
    }

    public GArray<GPrimitive> getMetadata() {
        return metadata;
    }

    public String getNotes() {
        return notes;
    }

    public String getOrgForeignId() {
        return orgForeignId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getPhase() {
        return phase;
    }

    public GPickupHours getPickupHours() {
        return pickupHours;
    }

    public String getPickupInstructions() {
        return pickupInstructions;
    }

    public GArray<GPickupItem> getPickupItems() {
        return pickupItems;
    }

    public GPickupHours getStoreHours() {
        return storeHours;
    }

    public boolean hasFeedback() {
        return feedbackPresent;
    }

    /**
     * These setters change only the local field and notify nobody.
     */
    public void setCustomerArrivalData(GPickupArrivalData arrivalData)
    {
        customerArrivalData = arrivalData;
    }

    public void setManualEta(long eta)
    {
        manualEta = eta;
    }

    public void setPhase(String newPhase)
    {
        phase = newPhase;
    }
}
