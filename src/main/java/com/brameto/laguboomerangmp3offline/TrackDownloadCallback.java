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
		outer.onTrackDownloaded(item, downloadEvent);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only these two codes record the URL in errorUrl. Any other code is ignored here.
		if (errorCode == TrackDownloader.ERROR_HTTP_STATUS || errorCode == TrackDownloader.ERROR_IO) outer.errorUrl = url;
	}
}
