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
		outer.removeDialog(3); // Track info loading dialog
		Audioplayer_1591583142_3804988c1b.access$5300(outer);
		Audioplayer_1591583142_3804988c1b.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoTrackNumber = "";
		outer.infoAlbum = "";
		outer.infoDate = "";
		outer.infoDescription = item.description;
		Audioplayer_1591583142_3804988c1b.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2); // Track info dialog
	}
}
