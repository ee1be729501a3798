/*
 * Closes the getting-track-info dialog on the outer object and shows a long toast saying that the
 * track info could not be fetched.
 */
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
		outer.removeDialog(Audioplayer_1591583142_3804988c1b.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
