/*
 * Request that leaves a group through the groups/<id>/leave endpoint and then removes the group
 * from the group manager, marking it state 6 on an ok result and 9 otherwise.
 */
package com.briroto.android.lib;

class LeaveGroupTask extends BaseRequest
{
    public LeaveGroupTask(GBrirotoPrivate briroto, GGroupPrivate group)
    {
        // Initialize
        super();
        _briroto = briroto;
        _group = group;
        // The id is read once here, so the URL does not depend on the group object later.
        _groupId = group.getId();

        // Initialize request functionality
        response = _response = new ServerResponseHandler();
    }

    @Override
    public void cancel()
    {
        // Re-initialize everything
        response = _response = new ServerResponseHandler();
    }

    @Override
    public boolean process()
    {
        // Check if the request succeeded
        if (_response.result.equals("ok"))
        {
            _group.setState(6);
            ((GGroupManagerPrivate)_briroto.getGroupManager()).removeGroup(_group);
        }
        else
        {
            // Mark group not found and remove
            _group.setState(9);
            ((GGroupManagerPrivate)_briroto.getGroupManager()).removeGroup(_group);
        }
        // The group is removed on either branch, so the task reports itself handled whatever the
        // result.
        return true;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Build URL
        url.append("groups/");
        url.append(_groupId);
        url.append("/leave");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate _briroto;
    private GGroupPrivate _group;
    private String _groupId;

    // Request functionality
    private ServerResponseHandler _response;
}
