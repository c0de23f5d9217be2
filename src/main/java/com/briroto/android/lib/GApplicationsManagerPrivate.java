package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GApplicationsManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;

public interface GApplicationsManagerPrivate extends GApplicationsManager
{
    /**
     * Installability and installed state are asked separately from install, which reports its own
     * result.
     */
    boolean canInstall(GApplication app);
    /**
     * Builds a person for an invite and takes the private invite type.
     */
    GPerson createApplicationPerson(GInvitePrivate invite);
    boolean install(GApplication app);
    boolean isInstalled(GApplication app);
    boolean send(GTicket ticket, GInvite invite);
    GArray<GApplication> getApplications();
    void start(GBrirotoPrivate briroto);
    void stop();
}
