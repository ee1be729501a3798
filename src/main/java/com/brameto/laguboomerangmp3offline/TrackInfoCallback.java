/*
 * Track-info listener that closes the outer object's getting-info dialog, clears its downloader
 * and pending info item, fills its info fields from the item and the TrackInfo, then shows the
 * track info dialog.
 */
package com.brameto.laguboomerangmp3offline;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audioplayer_1591583142_3804988c1b outer;
	
	TrackInfoCallback(final Audioplayer_1591583142_3804988c1b outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(Audioplayer_1591583142_3804988c1b.DIALOG_GETTING_TRACK_INFO);
		outer.clearTrackDownloader();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoTrackNumber = trackInfo.trackNumber;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoArtist = "";
			outer.infoTrackNumber = "";
			outer.infoAlbum = "";
		}
		outer.infoDate = "";
		outer.infoDescription = item.description;
		outer.scrollTrackInfoToTop();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog(Audioplayer_1591583142_3804988c1b.DIALOG_TRACK_INFO);
	}
}
