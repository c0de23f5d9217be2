package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Constructor;

/**
 * Registers for push through Amazon Device Messaging (Kindle devices). The ADM library is reached
 * by reflection, so the app need not carry it.
 */
class ADMWrapper
{
    private static final String ADM_CLASS = "com.amazon.device.messaging.ADM";

    /**
     * With a registration id already issued, hands it to the library at once; otherwise starts
     * registration, whose id ADM delivers later to the app's ADM message handler.
     *
     * @throws Exception when ADM is absent or not usable on this device.
     */
    public void register(Context context) throws Exception
    {
        // Fails with ClassNotFoundException when the app does not carry the ADM library.
        Class<?> admClass = Class.forName(ADM_CLASS);
        Constructor<?> constructor = admClass.getConstructor(Context.class);
        Object adm = constructor.newInstance(context);

        String registrationId = (String)admClass.getMethod("getRegistrationId").invoke(adm);
        if (Helpers.isEmpty(registrationId))
        {
            Debug.log(1, "[ADMWrapper.register] Starting registration");
            admClass.getMethod("startRegister").invoke(adm);
        }
        else if (null != BrirotoService._briroto)
        {
            // Reached only when BrirotoService._briroto is set; otherwise an issued id is not
            // passed on in this call.
            BrirotoService._briroto.registerDeviceToken(registrationId);
        }
    }
}
