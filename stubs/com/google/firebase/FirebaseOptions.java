// Stand-in for com.google.firebase.FirebaseOptions, written for this project (no registry serves
// Firebase). Only the members the project calls; not the vendor's code.
package com.google.firebase;

/** The settings a FirebaseApp is made with. */
public final class FirebaseOptions
{
    private final String _applicationId;
    private final String _gcmSenderId;
    private final String _projectId;
    private final String _apiKey;

    private FirebaseOptions(Builder builder)
    {
        _applicationId = builder._applicationId;
        _gcmSenderId = builder._gcmSenderId;
        _projectId = builder._projectId;
        _apiKey = builder._apiKey;
    }

    public String getGcmSenderId()
    {
        return _gcmSenderId;
    }

    public static final class Builder
    {
        private String _applicationId;
        private String _gcmSenderId;
        private String _projectId;
        private String _apiKey;

        public Builder()
        {
        }

        public Builder setApplicationId(String applicationId)
        {
            _applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId)
        {
            _gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId)
        {
            _projectId = projectId;
            return this;
        }

        public Builder setApiKey(String apiKey)
        {
            _apiKey = apiKey;
            return this;
        }

        /** Fails, as an app can't be made without one, when no application id was set. */
        public FirebaseOptions build()
        {
            // Whitespace-only ids pass here; the Firebase builder rejects them too.
            if (_applicationId == null || _applicationId.isEmpty())
            {
                throw new IllegalStateException("an application id is required");
            }
            return new FirebaseOptions(this);
        }
    }
}
