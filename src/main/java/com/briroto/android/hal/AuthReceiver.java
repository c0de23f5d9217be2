/*
 * Answers auth request broadcasts from other installed apps. It reads the requester's package and
 * server from a JSON body and hashes that package's signing certificates. It then looks up a
 * stored account for the server under this receiver's meta-data prefix. Finally it sends back a
 * signed payload holding that account's username and password. Any missing piece ends the call
 * without a reply, and any thrown error is only logged.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.json.JsonSerializer;

public class AuthReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Check type
    String action = intent.getAction();
    if (!"com.briroto.android.hal.auth.REQUEST".equals(action)) {
      return;
    }

    try {
      // Briroto prefix
      String prefix = null;
      PackageManager pm = context.getPackageManager();
      // Reads this receiver's own manifest meta-data. The prefix stays null when none is declared
      // and is passed as is to the account lookup.
      ActivityInfo activity = pm.getReceiverInfo(new ComponentName(context, this.getClass()), PackageManager.GET_META_DATA);
      if (activity.metaData != null) {
        prefix = activity.metaData.getString("briroto_prefix");
      }

      // Get intent parameters
      String body = intent.getStringExtra("body");
      GPrimitive params = JsonSerializer.toPrimitive(body);
      String requesterPackage = params.getString("requester_package");
      String requesterServer = params.getString("requester_server");
      // Requests without a server, or coming from this app's own package, are ignored.
      if (Helpers.isEmpty(requesterServer) || context.getPackageName().equals(requesterPackage)) {
        return;
      }

      // Calculate signatures
      Signature[] sigs = pm.getPackageInfo(requesterPackage, PackageManager.GET_SIGNATURES).signatures;
      // A package with no signatures gets no response.
      if (sigs.length < 1) {
        return;
      }
      String[] hashes = RequestSigner.hashSignatures(sigs);

      // Get matching account data
      GContextHolder contextHolder = HalFactory.createContextHolder(context);
      GPrimitive account = LibFactory.createConfig().getAccount(contextHolder, prefix, requesterServer);
      if (account == null) {
        return;
      }
      String key = account.getString("key");
      // An account without a key cannot sign, so the request is dropped.
      if (Helpers.isEmpty(key)) {
        return;
      }
      String username = account.getString("un");
      String password = account.getString("psw");
      GPrimitive auth = CoreFactory.createPrimitive(2);
      auth.put("id", username);
      auth.put("password", password);

      // Sign data
      params.remove("requester_server");
      String signed = RequestSigner.sign(context, params, hashes, key, auth);

      // Respond
      AuthResponder.respond(context, requesterPackage, signed);
    } catch (Throwable t) {
      // Any failure, such as an unknown requester package, ends here and the requester gets no
      // reply.
      Debug.ex(t, false);
    }
  }
}
