/*
 * Lists the installed activities that answer several send-style intents, ranked, and opens a test
 * dialog for the one tapped. onCreateDialog runs five package-manager queries into one list, sorts
 * it with RankComparator and hands it to TopAppAdapter. That adapter both draws the rows and
 * handles taps. Each row is a TopApp recording the action, type and scheme of the query that found
 * it, so the test dialog can rebuild the same intent. An activity matching several queries appears
 * once per query.
 */
package com.briroto.android.glympseexpress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroto.android.coreui.DialogFragmentBase;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DialogTopApps extends DialogFragmentBase {
    static public class TopApp {
        public String _action;
        public String _type;
        public String _scheme;
        public String _package;
        public String _class;
        public String _name;
        public String _sortName;
        public Drawable _drawable;
        public int _rank;

        /**
         * Display name and rank are derived here: the name passes through
         * ShareViaManager.getAppName together with the package, the sort key comes from that name,
         * and a package absent from the ranking map gets rank 0.
         */
        public TopApp(String action, String type, String scheme, String pkg, String cls, String name, Drawable drawable) {
            _action = action;
            _type = type;
            _scheme = scheme;
            _package = pkg;
            _class = cls;
            _name = ShareViaManager.getAppName(name, pkg);
            _sortName = Util.getSortName(_name);
            _drawable = drawable;
            Integer rank = ShareViaManager.getPackageRankingMap().get(_package);
            _rank = (rank != null) ? rank.intValue() : 0;
        }
    }

    /**
     * Appends to the caller's list instead of returning a new one, so several queries can
     * accumulate into one. The action is always set, while type and scheme are optional.
     */
    private void findMatchingIntents(
            List<TopApp> list,
            String action,
            String type,
            String scheme) {
        try {
            PackageManager packageManager = App.instance().getPackageManager();

            Intent intent = new Intent(action);
            // Combined call because setType and setData each clear the other on Intent; a scheme
            // alone becomes a URI with an empty body such as smsto:.
            if (!Helpers.isEmpty(type) && !Helpers.isEmpty(scheme)) {
                intent.setDataAndType(Uri.fromParts(scheme, "", null), type);
            } else if (!Helpers.isEmpty(type)) {
                intent.setType(type);
            } else if (!Helpers.isEmpty(scheme)) {
                intent.setData(Uri.fromParts(scheme, "", null));
            }

            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            // A null result counts as empty. Entries lacking activity info, package name or class
            // name are skipped, since the test dialog could not target them.
            for (ResolveInfo resolveInfo : Helpers.emptyIfNull(resolveInfoList)) {
                // Per-entry catch so a failing label or icon load drops only that entry and the
                // rest are still added.
                try {
                    if ((resolveInfo.activityInfo != null) && !Helpers.isEmpty(resolveInfo.activityInfo.packageName) && !Helpers.isEmpty(resolveInfo.activityInfo.name)) {
                        list.add(new TopApp(
                                action,
                                type,
                                scheme,
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name,
                                resolveInfo.loadLabel(packageManager).toString(),
                                resolveInfo.loadIcon(packageManager)));
                    }
                } catch (Throwable ex) {
                    Debug.ex(ex, false);
                }
            }
        } catch (Throwable ex) {
            // A failed query leaves the list holding whatever earlier queries added.
            Debug.ex(ex, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<TopApp> appList = new LinkedList<>();

        // Collections.sort is stable, so entries with equal rank and equal sort name keep the
        // order of these queries.
        findMatchingIntents(appList, Intent.ACTION_SEND, "text/plain", null);
        findMatchingIntents(appList, Intent.ACTION_SENDTO, null, "mailto");
        findMatchingIntents(appList, Intent.ACTION_SENDTO, null, "smsto");
        findMatchingIntents(appList, Intent.ACTION_SENDTO, null, "sms");
        findMatchingIntents(appList, Intent.ACTION_SENDTO, "text/plain", null);

        Collections.sort(appList, new RankComparator());

        TopAppAdapter adapter = new TopAppAdapter(appList);
        // The adapter is also the click listener, so the tapped position maps straight to its
        // item.
        builder.setAdapter(adapter, adapter);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public DialogTopApps() {
    }

    public static DialogTopApps newInstance() {
        DialogTopApps dialogTopApps = new DialogTopApps();
        return dialogTopApps;
    }

    private static class ViewHolder {
        private ImageView _image;
        private TextView _text;

        public ViewHolder(View v) {
            _image = (ImageView)v.findViewById(R.id.image);
            _text = (TextView)v.findViewById(R.id.text);
        }

        public void populate(TopApp app) {
            _image.setImageDrawable(app._drawable);
            // Shortens the row text: the package prefix is cut from the class, so
            // com.example.app.ShareActivity under com.example.app shows as .ShareActivity, and
            // android.intent.action.SEND shows as SEND. A null type or scheme prints as null.
            _text.setText(String.format(
                    "Rank: %d\n%s\n%s\n%s\n%s, %s, %s",
                    app._rank,
                    app._name,
                    app._package,
                    app._class.replace(app._package, ""),
                    app._action.replace("android.intent.action.", ""),
                    app._type,
                    app._scheme));
        }
    }

    class TopAppAdapter extends ArrayAdapter<TopApp> implements DialogInterface.OnClickListener {
        public TopAppAdapter(List<TopApp> contacts) {
            super(getActivity(), R.layout.top_thing, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its holder in the tag, so its child views are not looked up
            // again.
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.top_thing, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            TopApp topApp = null;
            if (position >= 0 && position < getCount()) {
                topApp = getItem(position);
            }

            viewHolder.populate(topApp);

            return convertView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            TopApp topApp = null;
            if (which >= 0 && which < getCount()) {
                topApp = getItem(which);
            }
            // Out-of-range positions do nothing; otherwise the test dialog is shown through the
            // hosting activity's fragment manager, tagged with the class string.
            if (topApp != null) {
                DialogTestApp.newInstance(topApp).show(DialogTopApps.this.getActivity().getSupportFragmentManager(), DialogTestApp.class.toString());
            }
        }
    }

    static public class RankComparator implements Comparator<DialogTopApps.TopApp> {
        @Override
        public int compare(DialogTopApps.TopApp app1, DialogTopApps.TopApp app2) {
            int result;
            // Higher rank sorts first: ranks 5 and 2 give -1, putting the rank-5 app ahead. Equal
            // ranks fall back to the sort names compared case-insensitively, with null names read
            // as safeStr returns them.
            if (app1._rank > app2._rank) {
                result = -1;
            } else if (app1._rank < app2._rank) {
                result = 1;
            } else {
                result = Helpers.safeStr(app1._sortName).compareToIgnoreCase(Helpers.safeStr(app2._sortName));
            }
            return result;
        }
    }
}
