/*
 * Builds a short-lived login token for a module. The module's fixed key, already suffixed with a
 * login marker, has an expiry time in epoch milliseconds appended, and the whole string is
 * encrypted and Base64-encoded by CapillaryCipher. The expiry is the current time plus VALID_TILL.
 */
package com.telverix.common.crypto;

import java.util.Date;

/**
 * Generates an encrypted authentication key for a module, with an expiry
 * timestamp appended before encryption.
 */
public class AuthenticationKey {

	/**
	 * Validity span in milliseconds: 1000 * 60 * 60 * 30 = 108,000,000 ms, which is 30 hours. The
	 * product fits in an int, so it is computed without overflow before being widened to long.
	 */
	public static final long VALID_TILL = 1000 * 60 * 60 * 30;

	/**
	 * Each constant holds its own fixed key string. The constructor stores it with the login
	 * marker appended, so getKey never returns the bare string.
	 */
	public static enum Module {
		
		PEB("Qjpebc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		EMF("Qjemfc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		DSL("Qjdslc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		CRON("Qjcronc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		ASYNC("Qjasyncc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		VENENO("Qjvenenoc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),  
		EXPORT("Qjexportc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		NSADMIN("Qjnsadminc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		TIMELINE("Qjtimelinec0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),  
		REGISTRAR("Qjregistrarc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		CAMPAIGN_SHARD("Qjcampaignshardc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		CONQUEST_SERVICE("Qjconquestc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		AUTO_ROI_SERVICE("Qjautoroic0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		INTOUCH_SOLR_SEARCH("Qjsolrc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		RECOMMENDER_SERVICE("Qjrecomemderc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="), 
		FILESERVICE_SERVICE("Qjfileservicec0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),
		SEGMENTATION_SERVICE("Qjsegmentationc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),
		SUBSCRIPTION_SERVICE("Qjsubscriptionc0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),
		LOG_EMR_HIVE_SERVICE("Qjclog0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),
		BIGJOBS_EMR_HIVE_SERVICE("Qjcjobs0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI="),
		CONQUEST_SCHEDULE_SERVICE("Qjconquestschedulec0M0ExMDE0MDBBMTUzRDVFRTVFNDI0N0Q5QzAxOEI=");

		private String key;
		
		private Module(String key) {
			this.key = key + "__KEY_BASED_LOGIN__"; 
		}
		
		public String getKey() {
			return key;
		}
	}

	public static String generateKey(Module moduleName) throws Exception {
			// For a call at time t ms, ts = t + 108,000,000. Its decimal digits follow the marker
			// directly, with no separator.
			long ts = new Date().getTime() + VALID_TILL;
			String authKey = moduleName.getKey() + ts;
			// A new cipher reads the key property when it is built, so a changed system property
			// takes effect on the next token.
			CapillaryCipher cipher = new CapillaryCipher();
			return cipher.encrypt(authKey);
	}
	
}
