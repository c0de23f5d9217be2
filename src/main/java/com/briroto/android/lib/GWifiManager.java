package com.briroto.android.lib;

import com.briroto.android.hal.GWifiListener;
import com.briroto.android.hal.GWifiProvider;

/**
 * Manages Wi-Fi through a platform provider and receives its callbacks as a GWifiListener. Network
 * bindings are added through add(), and start() ties the manager to a Briroto instance.
 */
public interface GWifiManager extends GWifiListener
{
	/**
	 * Start the WifiManager.
	 * @param briroto The instance of Briroto.
	 */
	void start(GBrirotoPrivate briroto);

	/**
	 * Stop the WifiManager.
	 */
	void stop();

	/**
	 * Adds a binding.
	 * @param binding The binding to add.
	 */
	void add(NetworkBinding binding);

	/**
	 * Set whether the manager is active or not.
	 * @param active Whether to set the manager as active or not.
	 */
	void setActive(boolean active);

	/**
	 * Get the current Wi-Fi provider instance.
	 * @return The current Wi-Fi provider.
	 */
	GWifiProvider getWifiProvider();

}
