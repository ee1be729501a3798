package com.brameto.laguboomerangmp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1591583142_3804988c1b outer;
	
	TrackInfoErrorRunnable(final Audioplayer_1591583142_3804988c1b outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Closes the loading dialog so it doesn't stay up after the failure.
		outer.removeDialog(3); // Track info loading dialog
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
