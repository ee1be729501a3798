package com.brameto.laguboomerangmp3offline;

final class TrackDownloadCallback implements TrackDownloader.Listener
{
	final AudioItem item;
	final Audioplayer_1591583142_3804988c1b outer;
	
	TrackDownloadCallback(final Audioplayer_1591583142_3804988c1b outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloadEvent(final DownloadEvent downloadEvent) {
		Audioplayer_1591583142_3804988c1b.access$3300(outer, item, downloadEvent);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes -3 and -1 record the URL in errorUrl. Any other code is ignored here.
		if (errorCode == -3 || errorCode == -1) outer.errorUrl = url;
	}
}
