package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Fetches an invite snapshot image, posting an optional JSON body with query parameters built from
 * a primitive.
 */
class InviteSnapshotRequest extends ImageFetchJob {

	//-----------------------------------------------------------------------------------------
	// Private
    //-----------------------------------------------------------------------------------------

	private String accessToken;
	private String baseUrl;
	private String inviteId;
    private boolean sslEnabled;
    private GPrimitive params;
	private GPrimitive body;

	//-----------------------------------------------------------------------------------------
	// Constructor
    //-----------------------------------------------------------------------------------------

	public InviteSnapshotRequest(GBrirotoPrivate briroto, GImagePrivate image, String inviteId, GPrimitive params, GPrimitive body) {
		// Save off constructor parameters
		m_briroto = briroto;
        m_image = image;

		// Always assume JSON for now
		m_sourceName = Helpers.staticString("application/json");

		// Build full URL
		baseUrl = m_briroto.getBaseUrl();
		GServerPost post = m_briroto.getServerPost();
        // SSL choice and access token are read once at construction; later changes to the server
        // post are not picked up.
        sslEnabled = post.isSslEnabled();
		accessToken = post.getAccessToken();

		// Initialize other properties
		this.inviteId = inviteId;
		this.params = params;
		this.body = body;
	}

    //-----------------------------------------------------------------------------------------
    // Job
    //-----------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void onPreProcess() {
		// Build final URL for image
		StringBuilder input = new StringBuilder(1024);
        input.append(sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP());
		input.append(StaticConfig.SNAPSHOT_BASE_URL());
		input.append(StaticConfig.BASE_URL_SUFFIX());
		input.append("invites/");
		input.append(inviteId);
		input.append("/snapshot?src=");
		// src always comes first, so every following parameter can be prefixed with '&'.
		input.append(Helpers.urlEncode(baseUrl));

		// Assume first parameter is already included to avoid having to special-case it below
		Enumeration<String> keys = params.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Each value is written by its primitive type; any other type leaves an empty value
			// after '='.
			GPrimitive param = params.get(key);
			input.append('&');
			input.append(key);
			input.append('=');

			// Primitive types: 4 double, 8 long, 16 bool, 32 string
			switch (param.type()) {
				case 32:
					input.append(Helpers.urlEncode(param.getString()));
					break;
				case 4:
					input.append(param.getDouble());
					break;
				case 8:
					input.append(param.getLong());
					break;
				case 16:
					input.append(param.getBool() ? "true" : "false");
					break;
				default:
					break;
			}
		}

		// Set final image URL
		m_imageUrl = input.toString();

		// Set Authorization header
		setAuthorization(accessToken);

		// If we have a body specified, set it here
		if (null != body) {
            // Only a non-null body is serialized into imageTag.
            m_imageTag = JsonSerializer.toString(body);
		}

		// The URL, authorization and body must be set before the base pre-process runs.
		super.onPreProcess();
    }
}
