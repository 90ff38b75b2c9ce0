package com.prinotor.crpexport;

import android.os.Binder;

/**
 * What MRReaderService hands a bound client: the service, whose getMRReader() gives the reader.
 */
public class MRReaderServiceBinder extends Binder {
	private final MRReaderService service;

	MRReaderServiceBinder(MRReaderService service) {
		this.service = service;
	}

	public MRReaderService getService() {
		return service;
	}
}
