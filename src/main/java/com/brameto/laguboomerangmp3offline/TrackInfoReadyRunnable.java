/*
 * Shows the track info dialog for an item using only its title and description, with artist, track
 * number, album and date blank. Before filling the fields, it closes the progress dialog and
 * clears the outer object's downloader and info item.
 */
package com.brameto.laguboomerangmp3offline;

final class TrackInfoReadyRunnable implements Runnable
{
	final AudioItem item;
	final Audioplayer_1591583142_3804988c1b outer;

	TrackInfoReadyRunnable(final Audioplayer_1591583142_3804988c1b outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audioplayer_1591583142_3804988c1b.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackDownloader();
		outer.clearTrackInfoItem();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoTrackNumber = "";
		outer.infoAlbum = "";
		outer.infoDate = "";
		outer.infoDescription = item.description;
		outer.scrollTrackInfoToTop();
		// The flag is set before showDialog, the same order that TrackInfoCallback uses.
		outer.showingTrackInfo = true;
		outer.showDialog(Audioplayer_1591583142_3804988c1b.DIALOG_TRACK_INFO);
	}
}
