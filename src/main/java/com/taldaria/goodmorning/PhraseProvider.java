/*
 * Adds a fixed "PhraseProvider" entry to the broadcast's result extras, creating the bundle if
 * none exists, for an ordered-broadcast sender to read.
 */
package com.taldaria.goodmorning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PhraseProvider extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		GoodMorning.v("PhraseProvider onReceive");
		Bundle extras = this.getResultExtras(true);
		extras.putString("PhraseProvider", "Returns a preset phrase");
	    setResultExtras(extras);
	}

}
