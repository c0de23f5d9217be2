/*
 * Chooses a directions job for the destination from the numeric "src" hint and adds it to the
 * queue. Value 1 gives a DirectionsJob, 3 a RouteRequestJob with the hints, and 4 a
 * DirectionsRequestJob using base_url and access_token from config. Any other value adds nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class JobSourceRouter
{
    public static void enqueueSourceJob(GJobQueue jobQueue, GPrimitive hints, GPrimitive config, GDirectionsPrivate destination)
    {
        switch ((int) hints.getLong(Helpers.staticString("src")))
        {
            case 1:
                jobQueue.addJob(new DirectionsJob(destination));
                break;

            case 4:
                String baseUrl = config.getString(CoreFactory.createString("base_url"));
                String accessToken = config.getString(CoreFactory.createString("access_token"));
                jobQueue.addJob(new DirectionsRequestJob(baseUrl, hints, accessToken, destination));
                break;

            case 3:
                jobQueue.addJob(new RouteRequestJob(hints, destination));
                break;

            default:
                break;
        }
    }
}
