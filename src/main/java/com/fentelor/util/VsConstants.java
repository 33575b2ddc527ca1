package com.fentelor.util;

/**
 * Interface specifying common application constants shared between the different applications.
 */
public interface VsConstants
    {		
		// Common -- constants
        public static final String TDICT_STATUS 	= "dStatus";                // Status column name
        /**
         * TDictionary.toVsProp writes the response header under these keys and TDICT_STATUS above.
         */
        public static final String TDICT_MESSAGE 	= "dMessage";               // Status message column name
        public static final String TDICT_ROWOFFSET	= "qmRowOffset";			// Offset for last record in page.
        public static final String TDICT_STARTROW	= "qmStartRowNumber";		// Offset for starting record in page.
        public static final String TDICT_NEXTROW	= "qmNextRowNumber";		// Offset for starting record in next page.
        public static final String TDICT_ENTRYCOUNT = "dEntryCount";		// Number of entries
        
        // QuoteMachine -- Properties Names
        public static final String QM_EJB_READ_ONLY_APPLICATION = "qm_application_name";        // Properties entry name for application type.
        public static final String QM_EJB_READ_ONLY_SERVER_INSTANCE = "qm_server_instance";      // Properties entry name for server instance name.
        public static final String QM_TEMPLATE = "Template";                    // Properties entry key for template string.
        public static final String QM_TABLEALWAYS = "qmTableAlways";            // Properties key indicating table (ReadOnly) query should be performed.
        public static final String QM_MAXROWS = "QM_MAXROWS";               // Maximum number of rows to return key
        public static final String QM_MAXCOLSIZE = "QM_MAXCOLSIZE";            // Maximum size of a row to return key
        /**
         * Same key string as TDICT_ROWOFFSET, so both names address one entry.
         */
        public static final String QM_ROWOFFSET = "qmRowOffset";           // Rowoffset for paged records
        public static final String QM_CLIENTCERT = "CLIENT_CERT";           // Key for the client cert in the Properties set when processing  Jetspeed input vals.
        public static final String QM_ROWCOUNT = "qmRowCount";            // Number of rows returned in result set. Stored in Properties.
        /**
         * Same key as TDICT_ENTRYCOUNT: the dictionary's entry count serves as the column count.
         */
        public static final String QM_COLCOUNT = "dEntryCount";                // Number of cols (properites) returned in result set. Stored in Properties.
        public static final String QM_RECNUMBER = "qmRecNumber";            // Record (record id PK value) we are currently retrieving. Stored in Properties. In query mode this
																				// can be set to retrieve a specific record in the query.
        public static final String QM_STARTRECNUMBER = "qmStartRecNumber";        // Starting record ID for return record PK data.in resultset. Stored in Properties.
		public static final String QM_INSTANCE = "qmInstance";					// The instance name to use for this transaction
		public static final String QM_OBJECT = "qmObject";					// Name of object byte code intended for receipt
        public static final String QM_TXN_ID = "qmTxnId";       // The key used for XREF table lookup
        
        /**
         * This is "status", which is different from TDICT_STATUS's "dStatus". They are separate
         * keys.
         */
        public static final String VS_STATUS = "status";                	// Status column name
        public static final String VS_UUID = "vs_uuid";                		// UUID column name
        
        public static final String JNDI_PROVIDER_URL = "JNDIProviderURL";
        public static final String XML_REQUEST = "xmlRequest";
        public static final String XML_RESPONSE = "xmlResponse";
        
        public static final String APPLICATION_NAME = "applicationName";
    }
